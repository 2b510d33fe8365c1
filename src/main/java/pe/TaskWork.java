package pe;

/**
 * The work summed for one task.
 */
public class TaskWork {
	private String taskId;
	private double work;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public double getWork() {
		return work;
	}

	public void setWork(double work) {
		this.work = work;
	}
}
