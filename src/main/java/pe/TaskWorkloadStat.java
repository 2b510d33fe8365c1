/*
 * Sums work amounts per task id and keeps a running grand total beside the per-task sums. addWork
 * is the only writer; getWork, getTotalWork and getTaskWorkVector read the sums, the last copying
 * each pair into a TaskWork object.
 */
package pe;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// collects the work per task
public class TaskWorkloadStat
{
  // contains the work has double
  private Properties taskWork;
  private double totalWork = 0.0;

  TaskWorkloadStat()
  {
    taskWork = new Properties();
  }

  public void addWork(String taskId, double work)
  {
    // Amounts under 0.0001, including zero and negatives, change neither the task sum nor the
    // total.
    if (work < 0.0001) return;
    Double currentWork = (Double) taskWork.get(taskId);
    if (currentWork == null)
    {
      taskWork.put(taskId, new Double(work));
    }
    else
    {
      double current = currentWork.doubleValue();
      // The sum is replaced rather than added in place: a stored 2.5 plus 1.0 becomes 3.5.
      taskWork.remove(taskId);
      taskWork.put(taskId, new Double(current+work));
    }
    totalWork += work;
  }

  public double getWork(String taskId)
  {
    Double currentWork = (Double) taskWork.get(taskId);
    // Unknown ids report zero work instead of null.
    if (currentWork == null) return 0;
    return currentWork.doubleValue();
  }

  public double getTotalWork()
  {
    return totalWork;
  }

  public Vector getTaskWorkVector()
  {
    Vector v = new Vector();
    Enumeration e = taskWork.elements();
    Enumeration k = taskWork.keys();
    while (e.hasMoreElements() && k.hasMoreElements())
    {
      TaskWork t = new TaskWork();
      t.setTaskId((String) k.nextElement());
      Double value = (Double) e.nextElement();
      t.setWork(value.doubleValue());
      v.add(t);
    }
    return v;
  }
}
