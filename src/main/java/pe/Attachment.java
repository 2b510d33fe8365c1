/*
 * Pairs an identifier generated by PEUtil.createGUID with its owning task's id.
 */
package pe;

public class Attachment {
	public String id = PEUtil.createGUID();	
	public String taskId;

	private static int GUIDcounter=0;	

	Attachment(String taskId) {
		this.taskId = taskId;
	}
}
