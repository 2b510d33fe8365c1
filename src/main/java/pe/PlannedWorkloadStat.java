/*
 * Totals planned work per user, with one TaskWorkloadStat per user keeping the per-task sums.
 * addWork creates a user's TaskWorkloadStat on first use, and the getters delegate to it.
 */
package pe;

import java.util.Properties;
import java.util.Vector;

/**
* Planned work per user, broken down by task.
*/
public class PlannedWorkloadStat {

  // User id -> TaskWorkloadStat
  private Properties userWorkPerTask = new Properties();
	
  PlannedWorkloadStat() {
  }
	
  public void addWork(String userId, String taskId, double work) {
    // Amounts below 0.0001, including zero and negatives, are dropped, so a user who has only such
    // amounts gets no entry at all.
    if (work < 0.0001)
      return;
    TaskWorkloadStat currentWorkPerTask = (TaskWorkloadStat) 
      userWorkPerTask.get(userId);
    if (currentWorkPerTask == null) {
      currentWorkPerTask = new TaskWorkloadStat();
      userWorkPerTask.put(userId, currentWorkPerTask);
    }
    currentWorkPerTask.addWork(taskId, work);
  }

  public double getWork(String userId) {
    TaskWorkloadStat currentWorkPerTask = (TaskWorkloadStat) 
      userWorkPerTask.get(userId);
    // An unknown user reads as 0 work.
    if (currentWorkPerTask == null)
      return 0;
    return currentWorkPerTask.getTotalWork();
  }
  
  public double getWork(String userId, String taskId) {
    TaskWorkloadStat currentWorkPerTask = (TaskWorkloadStat) 
      userWorkPerTask.get(userId);
    if (currentWorkPerTask == null)
      return 0;
    return currentWorkPerTask.getWork(taskId);
  }

  public Vector getTaskWorkVector(String userId) {
    TaskWorkloadStat currentWorkPerTask = (TaskWorkloadStat) 
      userWorkPerTask.get(userId);
    // An unknown user gives null rather than an empty vector, so callers must check for it.
    if (currentWorkPerTask == null)
      return null;
    return currentWorkPerTask.getTaskWorkVector();
  }
}
