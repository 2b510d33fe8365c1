/*
 * Report list of planned workload, one row per report entry and one column per day.
 * updateTaskListData calls getPlannedWorkloadReport, parses the reply into xmlContainer and keeps
 * the row paths in taskListInstances, which the table model reads by row index. Column 0 shows a
 * row's name and column n shows its day(n-1) attribute, headed by fromDate plus n-1 days. The
 * properties and task-selection dialogs change the query fields, and row selection or viewing acts
 * only on rows whose id carries a task part.
 */
package pe;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Planned workload of the chosen users, one column per day for noUnits days from fromDate, taken
 * from the getPlannedWorkloadReport service. Task rows (ids "unit-task") are left out unless
 * showTasks is "1".
 */
public class WorkloadList extends ReportList {

	private XMLContainer xmlContainer;
	/**
	 * Row paths kept after filtering; table row i reads element i.
	 */
	private Vector taskListInstances;
	private String rootTaskId;
	private String userId;
	private String fromDate;
	/**
	 * Number of day columns; the model has noUnits + 1 columns, counting the name column.
	 */
	private int noUnits;
	private String showTasks;

	public WorkloadList(ProjectClient projectClient, String rootTaskId, String userId,
			String fromDate, int noUnits, String showTasks) {
		super(projectClient, "id_workload_list");
		this.rootTaskId = rootTaskId;
		this.userId = userId;
		this.fromDate = fromDate;
		this.noUnits = noUnits;
		this.showTasks = showTasks;
		showReportList();
	}

	public boolean initReportDialog() {
		// Empty containers let the table model answer with zero rows before the first service
		// call.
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
				if (column == 0) return translate("id_name");
				// fromDate is parsed again for each header, so column 3 is headed with fromDate
				// plus two days.
				Calendar c = PEUtil.createCalendar(fromDate, simpleSqlDate);
				c.add(Calendar.DATE, column - 1);
				return new SimpleDateFormat(translate("day_format")).format(c.getTime());
			}
			public int getColumnCount() { return noUnits + 1; }
			public int getRowCount() { return taskListInstances.size(); }
			public Object getValueAt(int row, int col) {
				String childPath = (String) taskListInstances.elementAt(row);
				if (col == 0) return xmlContainer.getAttribute(childPath + ".name");
				// Day attributes count from 0, so column 1 reads day0.
				return xmlContainer.getAttribute(childPath + ".day" + (col - 1));
			}
		};
	}

	protected void setTableProperties(JTable list) {
		// AbstractTableModel reports Object as the class of every column, so this registers the
		// renderer for all columns, not only column 0.
		list.setDefaultRenderer(list.getColumnClass(0), new GANTTTableCellRenderer());
	}

	private boolean updateTaskListData() {
		// interval 0 (days); opening time and hours as set for the planned workload report
		xmlResponse = projectClient.client.callService("getPlannedWorkloadReport",
			rootTaskId, userId, PEUtil.int2String(noUnits), "0",
			projectClient.properties.getProperty("id_planned_workload_report.opening_time", "08:00"),
			projectClient.properties.getProperty("id_planned_workload_report.hours_in_workday", "8"),
			fromDate);
		// When the call fails, the previous rows stay on screen, because the container and row
		// list are replaced only after this check.
		if (!projectClient.responseOk(xmlResponse)) {
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}
		// A new container is needed because addXMLString adds to its existing maps. Reusing the
		// old one would keep the earlier reply's child paths, so every row would appear twice.
		xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xmlResponse);
		Vector rows = xmlContainer.getInstanceComponents("planned_workload_report");
		taskListInstances = new Vector();
		for (int i = 0; i < rows.size(); i++) {
			String childPath = (String) rows.elementAt(i);
			// Rows with no task id are kept in every case; task rows are kept only when showTasks
			// is "1".
			if ("1".equals(showTasks) || getTaskId(childPath) == null) {
				taskListInstances.addElement(childPath);
			}
		}
		return true;
	}

	private String getTaskId(String childPath) {
		String id = xmlContainer.getAttribute(childPath + ".id");
		if (id == null) return null;
		// Only an id that splits into exactly two parts returns its second part; any other shape
		// returns null, and such a row is treated as a row with no task.
		Vector parts = PEUtil.splitString(id, '-');
		return parts.size() == 2 ? (String) parts.elementAt(1) : null;
	}

	public boolean canShowProperties() { return true; }

	public boolean showProperties() {
		UserWorkloadDialog dialog = new UserWorkloadDialog(projectClient);
		dialog.showDialog();
		// Only stores the new settings; no service call is made here.
		if (dialog.closedOk()) {
			userId = dialog.getUserId();
			fromDate = dialog.getFromDate();
			noUnits = dialog.getNoUnits();
			showTasks = dialog.getShowTasks();
			return true;
		}
		return false;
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

	/**
	 * Rows with no task id open nothing.
	 */
	public void viewRow(int row) {
		String taskId = getTaskId((String) taskListInstances.elementAt(row));
		if (taskId != null) {
			TaskDialog taskDialog = new TaskDialog(projectClient, taskId, -1, null);
			taskDialog.showDialog();
		}
	}

	/**
	 * Only rows with a task id report a selection to the client.
	 */
	protected void rowSelected(int row) {
		String taskId = getTaskId((String) taskListInstances.elementAt(row));
		if (taskId != null) {
			projectClient.taskSelected(taskId);
		}
	}
}
