package pe;

/**
 * The work summed for one task.
 */
public class TaskWork {
	private String taskId;
	private double work;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setWork(double work) {
		this.work = work;
	}
}
