package pe;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

// ==================================================================================
// This dialog presents your tasks in a simple list. 
// ==================================================================================
public class YourTaskList extends ReportList
{
	private XMLContainer xmlContainer;			// Container holding the tasks of the task list
	private Vector taskListInstances;			// The instances in the xmlconatiner that represents
												// the tasks in the applications task list
												// (used in the jlist table as a row vector)
	private Hashtable statusTable;				// To convert status id to status name
	private Hashtable priorityTable;			// To convert priority id to priority name
	private Hashtable taskTypeTable;			// To convert task type id to task type name
	private AudioClip newTaskSound = null;		// Sound when new tasks arrive on the server
	private Unit unitTree;						// All units
	
    private String visibleColumns = "";			// Visible columns
    private String sortType;					// The column to sort on
    private String sortUp;						// Sort up or down
	private Vector oldTaskList = null;			// An old tasklist
	
    private JButton startButton;
    private JButton completeButton;
    private JButton addTaskButton;
    private ImageIcon taskRedIcon;
    private ImageIcon taskGreenIcon;
    private ImageIcon taskRedDelIcon;
    private ImageIcon taskGreenDelIcon;
    
	// Field types
	private static final int STRING = 0;
	private static final int UNIT = 1;
	private static final int STATUS = 2;
	private static final int TASK_TYPE = 3;	
	private static final int PRIORITY = 4;
	private static final int DATE = 5;
	private static final int TIME = 6;
	private static final int DATE_TIME = 7;
	
	// -------------------------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------------------------
	public YourTaskList(ProjectClient projectClient)
	{
		// Create the dialog but do not show it
		super(projectClient, "id_your_task_list");
		
		// Show the dialog after the main dialog
		showReportList();
	}
	
	// -------------------------------------------------------------------------------------------
	// Override this method to create specific data needed for the report dialog
	// -------------------------------------------------------------------------------------------
	public boolean initReportDialog()
	{
		// An empty vector before the first refresh gives the table zero rows.
		taskListInstances = new Vector();
		
		// Load the icons
		taskRedIcon = new ImageIcon("icons/red.gif");
		taskGreenIcon = new ImageIcon("icons/green.gif");
		taskRedDelIcon = new ImageIcon("icons/redpardel.gif");
		taskGreenDelIcon = new ImageIcon("icons/grepardel.gif");

		// Get the lookup tables from the client
		statusTable = projectClient.statusTable;
		priorityTable = projectClient.priorityTable;
		taskTypeTable = projectClient.taskTypeTable;	
		unitTree = projectClient.unitTree;
		// Without the unit tree the report dialog is not initialised.
		if (unitTree == null) {
			return false;
		}

		return true;
	}

	// -------------------------------------------------------------------------------------------
	// Update the dialog with latest data from the server
	// -------------------------------------------------------------------------------------------
	public boolean updateReportDialog()
	{
		if (!updateTaskListData()) {
			return false;
		}
		// The selected row may now hold a different task, so the button state is recomputed.
		enableButtons(reportList.getSelectedRow());
		return true;
	}

	public Color getReportColor()
	{
		return new Color(230, 230, 240);
	}
	
	public boolean canShowProperties()
	{
		return true;
	}
	
	// -------------------------------------------------------------------------------------------
	// Show the properties
	// -------------------------------------------------------------------------------------------
	public boolean showProperties()
	{
		YourTaskListDialog dialog = new YourTaskListDialog(projectClient);
		dialog.showDialog();
		// Properties are reloaded only when the dialog closed with OK.
		if (dialog.closedOk()) {
			loadDialogProperties();
			return true;
		}
		else {
			return false;
		}
	}
	
	public void viewRow(int row)
	{
		// Get the task
		String path = (String)taskListInstances.elementAt(row);
		String id = xmlContainer.getAttribute(path + ".id");

		// Show the task dialog
		TaskDialog dlg = new TaskDialog(projectClient, id, -1, null);
		dlg.showDialog();
	}
	
	// -------------------------------------------------------------------------------------------
	// Create the table model
	// -------------------------------------------------------------------------------------------
	protected TableModel createTableModel()
	{
		try {
			TableModel dataModel = new AbstractTableModel() {
				public String getColumnName(int column)
				{
					// Translate the attribute id of the column
					Vector fields = PEUtil.splitString(visibleColumns, ';');
					return translate(Task.getAttributeId((String)fields.elementAt(column)));
				}
				public int getColumnCount() {
					// An empty column string means zero columns.
					if ("".equals(visibleColumns)) {
						return 0;
					}
					Vector fields = PEUtil.splitString(visibleColumns, ';');
					return fields.size();
				}
				public int getRowCount() {
					return taskListInstances.size();
				}
				public Object getValueAt(int row, int col) {
					String path = (String)taskListInstances.elementAt(row);
					Vector fields = PEUtil.splitString(visibleColumns, ';');
					String field = (String)fields.elementAt(col);
					int fieldType = Task.getAttributeType(field);
					// Cell values are read as "path.field" from the current container.
					String fieldValue = removeInvalidChars(xmlContainer.getAttribute(path + "." + field));
					switch(fieldType) {
						case STRING: 
							return fieldValue;
						case UNIT:
							return displayUnits(fieldValue);
						case STATUS:
							// The lookup tables map ids to display names. An id missing from a
							// table gives an empty cell.
							return statusTable.get(fieldValue);
						case TASK_TYPE:
							return taskTypeTable.get(fieldValue);
						case PRIORITY:
							return priorityTable.get(fieldValue);
						case DATE:
							return convertDate(fieldValue);
						case TIME:
							return convertTime(fieldValue);
						case DATE_TIME:
							return convertDateTime(fieldValue);
						// A field type outside these constants is shown as an empty string.
						default:
							return "";
					}
				}
			};
			
			return dataModel;
		}
		catch(Exception e) {
			projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	// -------------------------------------------------------------------------------------------
	// Update the tasklist data by asking the server.
	// -------------------------------------------------------------------------------------------
	private boolean updateTaskListData()
	{
		// Ask the server for your task list
		xmlResponse = projectClient.client.callService("getYourTaskList", sortType, sortUp);
		if (!projectClient.responseOk(xmlResponse)) {
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}

		// Create a xmlContainer for holding the task list data
		xmlContainer = new XMLContainer();
		// A new container replaces the old one on every refresh. The paths in taskListInstances
		// belong to this container, so the two must always be replaced together.
		xmlContainer.addXMLString(xmlResponse);
		
		// Get the tasklist instances
		taskListInstances = xmlContainer.getInstanceComponents("task_list");

		Vector newTaskList = getTaskListFromContainer(xmlContainer, taskListInstances);
		
		// Get the current task from the server
		String currentTaskId = projectClient.client.callService("getCurrentTaskId");
		if (!projectClient.responseOk(currentTaskId)) {
			projectClient.errorLog(translate("id_err_service_failed"), currentTaskId);
		}
		
		// Play a sound if a new task has arrived
		if (isNewTask(oldTaskList, newTaskList)) {
			if (newTaskSound != null) {
				newTaskSound.play();
			}
			if (projectClient.client.isOnLine()) {
				projectClient.setApplicationImageIcon(taskGreenDelIcon);
			}
			else {
				projectClient.setApplicationImageIcon(taskRedDelIcon);
			}
		}
		else {
			if (projectClient.client.isOnLine()) {
				projectClient.setApplicationImageIcon(taskGreenIcon);
			}
			else {
				projectClient.setApplicationImageIcon(taskRedIcon);
			}
		}
		
		// The list is kept only for comparison on the next refresh. Until the first successful
		// refresh it is null, so the first load never counts as new tasks.
		oldTaskList = newTaskList;
		return true;
	}

	// -------------------------------------------------------------------------------------------
	// Load the dialog properties from file
	// -------------------------------------------------------------------------------------------
	public void loadProperties() 
	{
		super.loadProperties();
		loadDialogProperties();
	}

	// -------------------------------------------------------------------------------------------
	// Load the properties
	// -------------------------------------------------------------------------------------------
	public void loadDialogProperties() 
	{
		// Properties are keyed by reportTitleId. The defaults are no columns, no sort column and
		// sortUp "0".
		visibleColumns = projectClient.properties.getProperty(reportTitleId + ".visible_columns", "");
		sortType = projectClient.properties.getProperty(reportTitleId + ".sort_type", "");
		sortUp = projectClient.properties.getProperty(reportTitleId + ".sort_up", "0");
	}

	// -------------------------------------------------------------------------------------------
	// The report can always be shown
	// -------------------------------------------------------------------------------------------
	public boolean canShowReport()
	{
		return true;
	}
	
	// -------------------------------------------------------------------------------------------
	// Show the task list as a report
	// -------------------------------------------------------------------------------------------
	public void showReport()
	{
		projectClient.client.getServices().createStylesheet(sortType, sortUp, visibleColumns, reportTitle, 
				projectClient.client.getCurrentUserId(), "autogenerated.xsl", "autogenerated_template.xsl");
		showReport("autogenerated.xsl");
	}
	
	// -------------------------------------------------------------------------------------------
	// Convert unit id:s to unit names
	// -------------------------------------------------------------------------------------------
	private String displayUnits(String unitList)
	{
		String list = "";
		
		Vector units = PEUtil.splitString(unitList, ';');
		for (int i = 0; i < units.size(); i++) {
			String unitId = (String)units.elementAt(i);
		
			// Add the unit list
			Unit unit = unitTree.findUnit(unitId);
			if (unit == null) {
				continue;
			}
			if (!"".equals(list)) {
				list += ", ";
			}
			list += unit.name;
		}
		
		return list;
	}
	
	// -------------------------------------------------------------------------------------------
	// Handle events
	// -------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) 
	{
		Object src = e.getSource();
		int row = reportList.getSelectedRow();
		int rows[] = reportList.getSelectedRows();
		int rowCount = reportList.getSelectedRowCount();

		if (src == editItem) {

			// Loop through the selected rows
			for (int i = 0; i < rowCount; ++i) {
				viewRow(rows[i]);
			}
		}
		// Start and complete act only on the lead selected row, while edit, delete and select loop
		// over every selected row.
		if (src == startButton && row != -1) {

			// Get the task
			String path = (String)taskListInstances.elementAt(row);
			String id = xmlContainer.getAttribute(path + ".id");

			// Start the task
			String response = projectClient.client.callService("startTask", id);
			if (!projectClient.responseOk(response)) {
				projectClient.errorLog(translate("id_err_service_failed"), response);
				// Returning here also skips super.actionPerformed for this event.
				return;
			}
			projectClient.taskUpdated();
			updateDialog();
		}
		if (src == completeButton && row != -1) {

			// Get the task
			String path = (String)taskListInstances.elementAt(row);
			String id = xmlContainer.getAttribute(path + ".id");

			// Complete the task
			String response = projectClient.client.callService("completeTask", id);
			if (!projectClient.responseOk(response)) {
				projectClient.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			projectClient.taskUpdated();
			updateDialog();
		}
		if (src == addTaskButton) {
			TaskDialog taskDlg = new TaskDialog(projectClient, "0", 0, null);
			taskDlg.assignPersonalTask();
			taskDlg.showDialog();
		}
		// The Delete key on the table arrives here with the action command "DeleteTask".
		if (src == deleteItem || e.getActionCommand().equals("DeleteTask")) {
			
			MessageDialog msg = new MessageDialog(projectClient, projectClient, true, true, true);
			msg.setTitle(translate("id_delete"));
			msg.setInformationMessage(translate("id_sure_delete"));
			msg.showDialog();
			// Declining the confirmation returns before anything is deleted.
			if (!msg.getResponse()) {
				return;
			}

			// Loop through the selected rows and delete them
			for (int i = 0; i < rowCount; ++i) {
				String path = (String)taskListInstances.elementAt(rows[i]);
				String id = xmlContainer.getAttribute(path + ".id");

				// Delete the task
				String response = projectClient.client.callService("deleteTask", id);
				if (!projectClient.responseOk(response)) {
					projectClient.errorLog(translate("id_err_service_failed"), response);
					return;
				}
			}
			projectClient.taskUpdated();
		}
		if (src == selectTaskItem) {

			// Loop through the selected rows
			for (int i = 0; i < rowCount; ++i) {
				String path = (String)taskListInstances.elementAt(rows[i]);
				String id = xmlContainer.getAttribute(path + ".id");

				// Expand to the selected task in the task tree
				projectClient.expandTreeNode(id);
			}
		}
		if (src == reportSelectedTasksItem) {
			
			// Create a task list of the selected items
			String param = "";

			// Loop through the selected rows and add the id to the param string
			for (int i = 0; i < rowCount && i < 500; ++i) {
				String path = (String)taskListInstances.elementAt(rows[i]);
				String id = xmlContainer.getAttribute(path + ".id");
				if (i > 0) {
					param += "|";
				}
				param += "id=" + id;
			}
			
			// Create a tasklist containing the selected tasks
			String response = projectClient.client.callService("getTaskList", "0", param, sortType, sortUp);
			if (!projectClient.responseOk(response)) {
				projectClient.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			
			// Create a stylesheet and show the report
			projectClient.client.getServices().createStylesheet(sortType, sortUp, visibleColumns, reportTitle, 
					projectClient.client.getCurrentUserId(), "autogenerated.xsl", "autogenerated_template.xsl");
			showReport("autogenerated.xsl", response);
		}
		
		// The superclass handles the remaining sources, after every branch here that did not
		// return early.
		super.actionPerformed(e);
	}
	
    // -------------------------------------------------------------------------------------------
    // Modify the toolbar of the report list
    // -------------------------------------------------------------------------------------------
    private void modifyToolBar(Color color)
    {
        startButton = createButton(this, "id_start_task", "icons/startsmall.gif", color);
        // Both buttons start disabled until enableButtons sees a selected row.
        startButton.setEnabled(false);
        completeButton = createButton(this, "id_complete_task", "icons/completesmall.gif", color);
        completeButton.setEnabled(false); 
  
        toolBar.addSeparator();
        toolBar.add(startButton);
        toolBar.add(completeButton);
    }
 
	// -------------------------------------------------------------------------------------------
	// Create all the gui components of the dialog
	// -------------------------------------------------------------------------------------------
	protected void createGUI()
	{
		super.createGUI();
		try {
			// The last argument true fires on key release, and only while the table has focus.
			KeyStroke keyDelete = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0, true);
			reportList.registerKeyboardAction(this, "DeleteTask", keyDelete, JComponent.WHEN_FOCUSED);
	
			// modifyToolBar needs the toolBar created by super.createGUI. Any exception here is
			// swallowed silently.
			modifyToolBar(Color.white);
			reportList.updateUI();
		}
		catch(Exception e) {}
	}

	// -------------------------------------------------------------------------------------------
	// Enable start and complete button based on the task status
	// -------------------------------------------------------------------------------------------
	private void enableButtons(int row)
	{
		// After a refresh shortens the list, the selected row can point past its end.
		if (row == -1 || taskListInstances.size() <= row) {
			startButton.setEnabled(false);
			completeButton.setEnabled(false);
			return;
		}

		// Get the task
		String path = (String)taskListInstances.elementAt(row);
		String statusStr = xmlContainer.getAttribute(path + ".status");
		String visibleFieldsStr = xmlContainer.getAttribute(path + ".visible_fields");
		
		// The buttons depend on status only when the task lists "status" among its visible fields.
		// Status 0 enables start and complete, status 1 enables only complete, and any other value
		// enables neither.
		if (PEUtil.isMemberOfList(visibleFieldsStr, ';', "status")) {
			// Change button status
			int status = PEUtil.string2Int(statusStr);
			if (status == Task.STATUS_NOT_STARTED) {
				startButton.setEnabled(true);
				completeButton.setEnabled(true);
			}
			else if (status == Task.STATUS_STARTED) {
				startButton.setEnabled(false);
				completeButton.setEnabled(true);
			}
			else {
				startButton.setEnabled(false);
				completeButton.setEnabled(false);
			}
		}
		else {
			startButton.setEnabled(false);
			completeButton.setEnabled(false);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Create task node list from xml container
	// ---------------------------------------------------------------------------------------
	private Vector getTaskListFromContainer(XMLContainer xmlContainer, Vector taskListInstances)
	{
		Vector tasks = new Vector();
		
		for (int i = 0; i < taskListInstances.size(); ++i) {
			// Get the path
			String path = (String)taskListInstances.elementAt(i);
			
			// Create a task from the node
			Task task = new Task(xmlContainer, path, false);

			// Add the task object to the vector
			tasks.add(task);
		}
		return tasks;
	}

	// ---------------------------------------------------------------------------------------
	// Check if there are new tasks assigned to the user
	// ---------------------------------------------------------------------------------------
	private boolean isNewTask(Vector oldTaskList, Vector newTaskList)
	{
		// If old task list is null then return false
		if (oldTaskList == null) {
			// There is nothing to compare against on the first refresh.
			return false;
		}
		for (int i = 0; i < newTaskList.size(); ++i) {
			Task newTask = (Task)newTaskList.elementAt(i);
			
			// If the task is not updated by the owner
			if (!newTask.updatedBy.equals(newTask.assignedTo)) {
				
				// Find the task in the old task list
				Task oldTask = findTask(oldTaskList, newTask.id);
				
				if (oldTask == null) {
					// Return true because a new task was found
					return true;
				}
			}
		}
		
		return false;
	}
	
	// ---------------------------------------------------------------------------------------
	// Find a task in the tasklist from the id
	// ---------------------------------------------------------------------------------------
	private Task findTask(Vector taskList, String id)
	{
		for (int i = 0; i < taskList.size(); ++i) {
			Task t = (Task)taskList.elementAt(i);
			// Calling equals on id tolerates a null t.id, but id itself must be non-null.
			if (id.equals(t.id)) {
				return t;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------------------------
	// Handle table list selection
	// -------------------------------------------------------------------------------------------
	protected void rowSelected(int row)
	{
		// Buttons are updated before the task tree is told about the selection.
		enableButtons(row);

		// Get the id of the selected task
		String path = (String)taskListInstances.elementAt(row);
		String taskId = xmlContainer.getAttribute(path + ".id");
		if (taskId != null) {
			projectClient.taskSelected(taskId);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Show the popup menu for the right clicked row
	// -------------------------------------------------------------------------------------------
	public void rightClickRow(MouseEvent e, int row)
	{
		// Get the task
		String path = (String)taskListInstances.elementAt(row);
		String id = xmlContainer.getAttribute(path + ".id");

		// Set other pop up menus
		createPopupMenu(id);

		// The event is kept in a field because the Runnable runs later. invokeLater defers showing
		// the popup until the current event has been processed.
		lastMouseEvent = e;

		// Show the menu when the thread is free to do so
    	SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                popup.show(reportList, lastMouseEvent.getX(), lastMouseEvent.getY());
            }
        });
	}
	
	// -------------------------------------------------------------------------------------------
	// Handle click on the column heads
	// -------------------------------------------------------------------------------------------
	protected void tableHeaderClick(int index)
	{
		// Get the correct column
		Vector fields = PEUtil.splitString(visibleColumns, ';');
		// Clicks beyond the visible columns are ignored.
		if (index < fields.size()) {
			String field = (String)fields.elementAt(index);

			// Clicking the column already sorted on flips the direction between "0" and "1".
			// Clicking another column switches to it and keeps the direction. For example,
			// sortType "name" with sortUp "0" becomes "1" on a second click of name.
			if (sortType.equals(field)) {
				if (sortUp.equals("0")) {
					sortUp = "1";
				}
				else {
					sortUp = "0";
				}
			}
			else {
				sortType = field;
			}
			// Sorting is done by the server, so the data is fetched again rather than reordered
			// locally.
			updateTaskListData();
			reportList.updateUI();
		}
	}
}
