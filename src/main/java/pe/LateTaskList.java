/*
 * Shows as a report table the tasks that getTaskList returns for the root task, filtered to a
 * first due date before today and a status other than 2, and sorted on first_due_date.
 * initReportDialog sets up empty data, and updateReportDialog calls the service and replaces the
 * XML container and its list of task_list instances. The table model reads each cell from that
 * container as the instance path plus "." plus a column name. Choosing another root task in
 * TaskSelectionDialog reloads the list; viewing or selecting a row looks up its id in the same
 * container.
 */
package pe;

import java.awt.Color;
import java.util.Date;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Tasks under the root task that are not completed and whose first due date (their own or a
 * parent's) is before today, earliest first, from the getTaskList service.
 */
public class LateTaskList extends ReportList {

	/**
	 * The index of each entry matters: getValueAt maps index 2 through statusTable and formats
	 * indexes 3 and 4 as dates, so reordering the entries must keep those checks in step.
	 */
	private static final String[] columns = { "title", "assigned_to_name", "status", "first_due_date",
		"est_completed_date", "total_percent_completed" };

	private XMLContainer xmlContainer;
	private Vector taskListInstances;
	private String rootTaskId;

	public LateTaskList(ProjectClient projectClient, String rootTaskId) {
		super(projectClient, "id_late_task_list");
		this.rootTaskId = rootTaskId;
		showReportList();
	}

	public boolean initReportDialog() {
		// Empty data gives the table zero rows until updateReportDialog loads the tasks.
		taskListInstances = new Vector();
		xmlContainer = new XMLContainer();
		return true;
	}

	public boolean updateReportDialog() {
		return updateTaskListData();
	}

	public Color getReportColor() {
		return new Color(240, 240, 250);
	}

	protected TableModel createTableModel() {
		return new AbstractTableModel() {
			public String getColumnName(int column) {
				return translate(Task.getAttributeId(columns[column]));
			}
			public int getColumnCount() { return columns.length; }
			public int getRowCount() { return taskListInstances.size(); }
			public Object getValueAt(int row, int col) {
				String childPath = (String) taskListInstances.elementAt(row);
				String value = removeInvalidChars(xmlContainer.getAttribute(childPath + "." + columns[col]));
				if (col == 2) return projectClient.statusTable.get(value);
				if (col == 3 || col == 4) return convertDate(value);
				return value;
			}
		};
	}

	private boolean updateTaskListData() {
		String today = simpleSqlDate.format(new Date());
		xmlResponse = projectClient.client.callService("getTaskList", rootTaskId,
			"first_due_date<" + today + "&status!=2", "first_due_date", "1", "", "0");
		if (!projectClient.responseOk(xmlResponse)) {
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}
		// A fresh container each time keeps rows of an earlier load from mixing in; when the
		// service fails the method returns before this point, so the old rows stay.
		xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xmlResponse);
		taskListInstances = xmlContainer.getInstanceComponents("task_list");
		return true;
	}

	public boolean canShowReportTask() { return true; }

	public void showReportTask() {
		projectClient.expandTreeNode(rootTaskId);
	}

	public void setReportTask() {
		TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, rootTaskId);
		dialog.showDialog();
		if (dialog.closedOk()) {
			rootTaskId = dialog.getSelectedTaskId();
			projectClient.setWaitCursor();
			updateDialog();
			projectClient.setNormalCursor();
		}
	}

	public void viewRow(int row) {
		String id = xmlContainer.getAttribute((String) taskListInstances.elementAt(row) + ".id");
		TaskDialog taskDialog = new TaskDialog(projectClient, id, -1, null);
		taskDialog.showDialog();
	}

	protected void rowSelected(int row) {
		String id = xmlContainer.getAttribute((String) taskListInstances.elementAt(row) + ".id");
		if (id != null) {
			projectClient.taskSelected(id);
		}
	}
}
