package pe;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Shows a list of tasks.
 * 
 * <p>
 * This is a report that shows the result from the getTaskList web service method
 * in a table.
 * 
 * @see ReportList
 */
public class TaskList extends ReportList {
	private XMLContainer xmlContainer;
	private java.util.Vector taskListInstances;
    private java.util.Hashtable statusTable;
    private java.util.Hashtable priorityTable;
    private java.util.Hashtable taskTypeTable;
    private String rootTaskId = "0";
    private Unit unitTree;
    private String visibleColumns = "";
    private String searchExpr = "";
    private String sortType = "id";
    private String sortUp = "0";
    private String secondSortType = "";
    private String secondSortUp = "0";
    private String name = "";
    private String description = "";
    
    // Report dialog properties.
    private String stylesheet = "";
    private String id = "";
    private String groupCount = "0";
    private String groupField = "";
    private String yaxisField = "";
    
    private JButton pieChartButton;
    private JButton barChartButton;
    private JButton areaChartButton;
    private JButton lineChartButton;
    
	/**
	 * Creates a TaskList object.
	 * 
	 * @param pc Project client.
	 */
	public TaskList(ProjectClient pc) {
		// This constructor does not display the list. rootTaskId stays "0".
		super(pc,"id_custom_report");
	}
    
    /**
     * Creates a TaskList object and displays the tree branch defined by
     * root_task_id in a list.
     * 
     * @param pc Project client.
     * @param rti Root task id
     */
    public TaskList(ProjectClient pc, String rti) {
		super(pc,"id_custom_report");
		rootTaskId = rti;

		// Display list.
		showReportList();
    }
    
    /**
     * Creates a TaskList object and displays the tree branch defined by
     * root_task_id in a list from the properties in settings.
     * 
     * @param pc Project client.
     * @param rti Root task id
     * @param settings task list properties
     */
    public TaskList(ProjectClient pc, String rti, String settings) {
		super(pc,"id_custom_report");
		rootTaskId = rti;

		// Display list.
		showReportList(settings);
    }
    
	/**
	 * Initiates required variables.
	 * 
	 * @return true if initialization was successful, false otherwise.
	 * 
	 * @see ReportList#initReportDialog()
	 */
	public boolean initReportDialog() {
		// Starts with an empty vector so the table model reports zero rows before the first fetch.
		taskListInstances = new java.util.Vector<String>();
		
		statusTable = projectClient.statusTable;
		priorityTable = projectClient.priorityTable;
		taskTypeTable = projectClient.taskTypeTable;
		unitTree = projectClient.unitTree;
		
		// The status, priority and type tables are shared with the project client, not copied.
		// Initialization fails only when no unit tree is loaded.
		if (unitTree == null) return false;

		return true;
	}

	/**
	 * Updates the report dialog.
	 * 
	 * @return true if update was successfull, false otherwise.
	 * 
	 * @see ReportList#updateReportDialog()
	 */
	public boolean updateReportDialog() {
		// Get the data to be displayed.
		return updateTaskListData();
	}
	
	/**
	 * Gets the color for the report panel.
	 * 
	 * @see ReportList#getReportColor()
	 */
	public Color getReportColor() {
		return new Color(240, 240, 250);
	}
    
	/**
	 * Called when an item in the list is doubleclicked.
	 * 
	 * @param row Clicked row item.
	 */
	public void viewRow(int row) {
		// Get the id of the selected object.
		String tiPath = (String)taskListInstances.elementAt(row);
		String id = xmlContainer.getAttribute(tiPath+".id");
		
		// Start a Dialog to display the item with the id 'id'.
		TaskDialog taskDialog = new TaskDialog(projectClient, id, -1, null);
		taskDialog.showDialog();
	}
    
    /**
     * Should create a table model to be used in the report table.
     * 
     * @return A table model that defines how data, column names are set
     * and how various datatypes are presented in the table.
     */
    protected javax.swing.table.TableModel createTableModel() {
		try {
	    	javax.swing.table.TableModel dataModel = new javax.swing.table.AbstractTableModel() {
	    		// These methods always need to be implemented.
	    		public String getColumnName(int column) {
					// visibleColumns is a ";" separated list of attribute names, for example
					// "id;name;status" for three columns. It is split again on every call, so
					// changes show up without rebuilding the model.
					java.util.Vector attributeVector = PEUtil.splitString(visibleColumns, ';');
					String columnName = (String)attributeVector.elementAt(column);
					return translate(Task.getAttributeId(columnName));
	    		}
	    		
	    		public int getColumnCount() { 
	    			// An empty column string means no columns.
	    			if ("".equals(visibleColumns)) return 0;
					java.util.Vector attributeVector = PEUtil.splitString(visibleColumns, ';');
	    			return attributeVector.size(); 
	    		}
	    		
	    		public int getRowCount() { 
	    			return taskListInstances.size(); 
	    		}
	    		
	    		public Object getValueAt(int row, int col) {
					String tiPath = (String)taskListInstances.elementAt(row);
					
					java.util.Vector attributeVector = PEUtil.splitString(visibleColumns, ';');
					String columnName = (String)attributeVector.elementAt(col);
					int columnType = Task.getAttributeType(columnName);
					
					String tValue = removeInvalidChars(xmlContainer.getAttribute(tiPath+"."+columnName));
					
					// Present the value according to the attribute type.
					switch (columnType) {
					case Task.STRING:
						return tValue;
					case Task.UNIT:
						return displayUnits(tValue);
					case Task.STATUS:
						return statusTable.get(tValue);
					case Task.TASK_TYPE:
						return taskTypeTable.get(tValue);
					case Task.PRIORITY:
						return priorityTable.get(tValue);
					case Task.DATE:
						return convertDate(tValue);
					case Task.TIME:
						return convertTime(tValue);
					case Task.DATE_TIME:
						return convertDateTime(tValue);
					default:
						return "";
					}
	    		}                                                                
	    	};    

			return dataModel;
		}		
		catch (Exception e) {
			projectClient.errorLog("Exception="+e.getMessage());
			e.printStackTrace();
		}

		// Callers get null when the model could not be created.
		return null;
    }
	
	/**
	 * Gets the latest version of the data displayed in the report
	 * from the server. Recreates the internal instance vector
	 * with the latest data.
	 * 
	 * @return true if successfull, false otherwise.
	 */
	private boolean updateTaskListData() {
		// Get updated list from server.
		xmlResponse = projectClient.client.callService("getTaskList", rootTaskId, searchExpr, sortType, sortUp, secondSortType, secondSortUp);

		// Check if the service failed.
		if (!projectClient.responseOk(xmlResponse)) {
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}
	
		// The container and instance vector are replaced only after a successful response. On
		// failure the table keeps showing the previous data.
		xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xmlResponse);

		// Each entry is an instance path. Column values are read as that path plus "." plus the
		// attribute name.
		taskListInstances = xmlContainer.getInstanceComponents("task_list");	
		return true;
	}
	
	/**
	 * Loads the report properties.
	 * 
	 * @see ReportComponent#loadProperties()
	 */
	public void loadProperties() {
		super.loadProperties();
		loadDialogProperties();
	}

	/**
	 * Loads the report dialog properties.
	 */
	public void loadDialogProperties() {
		// Load and set the properties.
		id                = projectClient.properties.getProperty(reportTitleId+".id", "");
    	// Keys are prefixed with reportTitleId, for example "<reportTitleId>.sort_type". A missing
    	// sort_type key replaces the initial "id" with "".
    	searchExpr        = projectClient.properties.getProperty(reportTitleId+".search_expr", "");
		visibleColumns    = projectClient.properties.getProperty(reportTitleId+".visible_columns", "");
		sortType          = projectClient.properties.getProperty(reportTitleId+".sort_type", "");
		sortUp            = projectClient.properties.getProperty(reportTitleId+".sort_up", "0");
		secondSortType    = projectClient.properties.getProperty(reportTitleId+".second_sort_type", "");
		secondSortUp      = projectClient.properties.getProperty(reportTitleId+".second_sort_up", "0");
		name              = projectClient.properties.getProperty(reportTitleId+".name", "");
		description       = projectClient.properties.getProperty(reportTitleId+".description", "");
        
        // Report dialog properties.
        stylesheet        = projectClient.properties.getProperty(reportTitleId+".stylesheet",   "");
        groupCount        = projectClient.properties.getProperty(reportTitleId+".group_count",  "0");
        groupField        = projectClient.properties.getProperty(reportTitleId+".group_field",  "");
        yaxisField        = projectClient.properties.getProperty(reportTitleId+".yaxis_field",  "");
			
        // Apply the name so it displays in all components.
        if (!"".equals(name)) setReportTitle(name);
	}
	
	/**
	 * Tells if it is allowed to show the properties for this report.
	 * 
	 * @return true if allowed, false otherwise.
	 */
	public boolean canShowProperties() {
		return true;
	}
	
	/**
	 * Shows the property dialog for this report.
	 * 
	 * @return true if property dialog was shown ok and successfully closed by user. 
	 * False otherwise.
	 * 
	 * @see ReportComponent#showProperties()
	 */
	public boolean showProperties() {
		// Set the properties in the client to be used by the filter dialog.
		projectClient.properties.setProperty(reportTitleId+".id", id);
		projectClient.properties.setProperty(reportTitleId+".search_expr", searchExpr);
		projectClient.properties.setProperty(reportTitleId+".visible_columns", visibleColumns);
		projectClient.properties.setProperty(reportTitleId+".sort_type", sortType);
		projectClient.properties.setProperty(reportTitleId+".sort_up", sortUp);
		projectClient.properties.setProperty(reportTitleId+".second_sort_type", secondSortType);
		projectClient.properties.setProperty(reportTitleId+".second_sort_up", secondSortUp);
		projectClient.properties.setProperty(reportTitleId+".name", name);
		projectClient.properties.setProperty(reportTitleId+".description", description);
		
        // Report dialog properties.
        projectClient.properties.setProperty(reportTitleId+".stylesheet",   stylesheet);
        projectClient.properties.setProperty(reportTitleId+".group_count",  groupCount);
        projectClient.properties.setProperty(reportTitleId+".group_field",  groupField);
        projectClient.properties.setProperty(reportTitleId+".yaxis_field",  yaxisField);

		// Start the filter dialog.
		FilterDialog filterDialog = new FilterDialog(projectClient, rootTaskId);
		filterDialog.showDialog();
		
		// Only an OK close re-reads the properties. On cancel the fields keep their previous
		// values even if the dialog changed the shared properties.
		if (filterDialog.closedOk()) {
			// Load the changed properties.
			loadDialogProperties();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Tells if it is allowed to show this report.
	 * 
	 * @return true if allowed, false otherwise.
	 */
	public boolean canShowReport() {
		return true;
	}
	
	/**
	 * Creates a report from the current data in the list.
	 * 
	 * @see ReportComponent#showReport()
	 */
	public void showReport() {
		projectClient.client.getServices().createStylesheet(sortType, 
									sortUp, 
									visibleColumns, 
									name, 
									projectClient.client.getCurrentUserId(),
									"autogenerated.xsl", "autogenerated_template.xsl");
		
		if ("".equals(stylesheet)) stylesheet = "autogenerated.xsl";
		showReport(stylesheet);
	}
	
	/**
	 * Creates a ", " separated list of units with names.
	 * 
	 * @param unitList String containing a ";" separated list of unit ids
	 * 
	 * @return String separated by ", " containing the name of the units in unitList.
	 */
	private String displayUnits(String unitList) {
		String list = "";
		java.util.Vector unitIds = PEUtil.splitString(unitList, ';');
		
		// Unit ids not found in the unit tree are left out of the result.
		for (int i=0; i<unitIds.size(); i++) {
			String unitId = (String)unitIds.elementAt(i);
			Unit u = unitTree.findUnit(unitId);
			
			if (u != null) {
				if (!"".equals(list)) list += ", ";
				list += u.name;
			}
		}

		return list;
	}
    
    /**
     * Sets the component properties from a string.
     * 
     * @param settings String containing component settings.
     * 
     * @see ReportList#setSettings(String)
     */
    public void setSettings(String settings) {
		Properties p = parseSettings(settings);
		// Absent keys fall back to "" or "0", and the root task id keeps its current value.
		id                = p.getProperty("id", "");
		rootTaskId        = p.getProperty("root_task_id", rootTaskId);
    	searchExpr        = p.getProperty("search_expr", "");
		visibleColumns    = p.getProperty("visible_columns", "");
		sortType          = p.getProperty("sort_type", "");
		sortUp            = p.getProperty("sort_up", "0");
		secondSortType    = p.getProperty("second_sort_type", "");
		secondSortUp      = p.getProperty("second_sort_up", "0");
		name              = p.getProperty("name", "");
		description       = p.getProperty("description", "");
        
        // Report dialog properties.
        stylesheet        = p.getProperty("stylesheet", "");
        groupCount        = p.getProperty("group_count", "0");
        groupField        = p.getProperty("group_field", "");
        yaxisField        = p.getProperty("yaxis_field", "");
			
        // Apply the name so it displays in all components.
        if (!"".equals(name)) setReportTitle(name);
    }
    
    /**
     * Gets the component properties in a string.
     * 
     * @return string containing properties.
     * 
     * @see ReportList#getSettings() 
     */
    public String getSettings() {
    	Properties p = new Properties();
    	p.put("id",                id);
    	p.put("root_task_id",      rootTaskId);
    	p.put("search_expr",       searchExpr);
    	p.put("visible_columns",   visibleColumns);
    	p.put("sort_type",         sortType);
    	p.put("sort_up",           sortUp);
    	p.put("second_sort_type",  secondSortType);
    	p.put("second_sort_up",    secondSortUp);
    	p.put("name",              name);
    	p.put("description",       description);
        
        // Report dialog properties.
        p.put("stylesheet",   stylesheet);
        p.put("group_count",  groupCount);
        p.put("group_field",  groupField);
        p.put("yaxis_field",  yaxisField);
    	
    	return createSettings(p);
    }

	/**
	 * Tells if it is allowed to show the report task for this report.
	 * 
	 * @return true if allowed to show report task, false otherwise.
	 */
	public boolean canShowReportTask() {
		return true;
	}
	
	/**
	 * Selects the report task in the task tree.
	 * 
	 * @see ReportComponent#showReportTask()
	 */
	public void showReportTask() {
		projectClient.expandTreeNode(rootTaskId);
	}
	
	/**
	 * Selects a new report task.
	 */
	public void setReportTask() {
		// Show the task selection dialog.
        TaskSelectionDialog dialog
            = new TaskSelectionDialog(projectClient, rootTaskId);
        dialog.showDialog();

        // If closed with ok then get the selected task id and update the list
        if (dialog.closedOk()) {
        	// Changing the root task triggers an immediate refetch under a wait cursor.
        	rootTaskId = dialog.getSelectedTaskId();
			projectClient.setWaitCursor();
			updateDialog();
			projectClient.setNormalCursor();
        }
	}
	
	/**
	 * Gets the task list description.
	 * 
	 * @return Task list description.
	 */	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the task list description.
	 * 
	 * @param d Task list description.
	 */	
	public void setDescription(String d) {
		description = d;
	}
	
	/**
	 * Gets the name.
	 * 
	 * @return name
	 */	
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name.
	 * 
	 * @param n name
	 */	
	public void setName(String n) {
		name = n;
	}
	
	/**
	 * Gets the root task id.
	 * 
	 * @return roottaskId
	 */	
	public String getRootTaskId() {
		return rootTaskId;
	}
	
	/**
	 * Sets the root task id.
	 * 
	 * @param r root task id
	 */	
	public void setRootTaskId(String r) {
		rootTaskId = r;
	}
	
	/**
	 * Gets the search expression.
	 * 
	 * @return String search expression
	 */	
	public String getSearchExpr() {
		return searchExpr;
	}
	
	/**
	 * Sets the search expression.
	 * 
	 * @param se search expression
	 */	
	public void setSearchExpr(String se) {
		searchExpr = se;
	}
	
	/**
	 * Gets the sort type.
	 * 
	 * @return sort type
	 */	
	public String getSortType() {
		return sortType;
	}
	
	/**
	 * Sets the sort type.
	 * 
	 * @param st sort type
	 */	
	public void setSortType(String st) {
		sortType = st;
	}
	
	/**
	 * Gets the sortUp variable.
	 * 
	 * @return sortUp
	 */	
	public String getSortUp() {
		return sortUp;
	}
	
	/**
	 * Sets the sortUp variable.
	 * 
	 * @param s sortUp
	 */	
	public void setSortUp(String s) {
		sortUp = s;
	}
	
	/**
	 * Gets the stylesheet name.
	 * 
	 * @return stylesheet name.
	 */	
	public String getStylesheet() {
		return stylesheet;
	}
	
	/**
	 * Sets the stylesheet name.
	 * 
	 * @param ss stylesheet name.
	 */	
	public void setStylesheet(String ss) {
		stylesheet = ss;
	}
	
	/**
	 * Gets the visibleColumns variable.
	 * 
	 * @return visibleColumns
	 */	
	public String getVisibleColumns() {
		return visibleColumns;
	}
	
	/**
	 * Sets the visibleColumns variable.
	 * 
	 * @param vc visibleColumns
	 */	
	public void setVisibleColumns(String vc) {
		visibleColumns = vc;
	}
	
	/**
	 * Gets the id.
	 * 
	 * @return id
	 */	
	public String getId() {
		return id;
	}
	
	/**
	 * Sets the id.
	 * 
	 * @param i id.
	 */	
	public void setId(String i) {
		id = i;
	}

    /**
     * Handles user events from toolbar and menu.
     * 
     * @param e Event to be handled
     * 
     * @see ReportComponent#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
    	Object src = e.getSource();
		
        // Selected row indexes are used directly as positions in taskListInstances.
        int[] selectedRows = reportList.getSelectedRows();
		int noSelectedRows = reportList.getSelectedRowCount();
        
        if (src == pieChartButton) {
        	// Only the pie chart uses the group value for both axes. The other charts read the y
        	// axis field.
        	ChartDataContainer chartData = createChartData(true);
        	String groupId = Task.getAttributeId(groupField);
        	String attributeId = Task.getAttributeId(yaxisField);
        	
        	String chartName;
        	// The chart title is the report name plus " - " plus the chart label, or just the
        	// label when the name is empty.
        	if ((name != null) && (!"".equals(name)))
        		chartName = name+" - "+projectClient.translate("id_pie_chart");
        	else
        		chartName = projectClient.translate("id_pie_chart");
        		
			ChartView chart = new ChartView(projectClient, chartData, 
											chartName,
					                        projectClient.translate(groupId), 
					                        projectClient.translate(attributeId),
					                        ChartView.CHART_TYPE_PIE);
			projectClient.addReport(chartName, chart);
        }

        if (src == barChartButton) {
        	ChartDataContainer chartData = createChartData(false);
        	String groupId = Task.getAttributeId(groupField);
        	String attributeId = Task.getAttributeId(yaxisField);
        	
        	String chartName;
        	if ((name != null) && (!"".equals(name)))
        		chartName = name+" - "+projectClient.translate("id_bar_chart");
        	else
        		chartName = projectClient.translate("id_bar_chart");
        		
			ChartView chart = new ChartView(projectClient, chartData, 
											chartName,
					                        projectClient.translate(groupId), 
					                        projectClient.translate(attributeId),
					                        ChartView.CHART_TYPE_BAR);
			projectClient.addReport(chartName, chart);
        }

        if (src == areaChartButton) {
        	ChartDataContainer chartData = createChartData(false);
        	String groupId = Task.getAttributeId(groupField);
        	String attributeId = Task.getAttributeId(yaxisField);
        	
        	String chartName;
        	if ((name != null) && (!"".equals(name)))
        		chartName = name+" - "+projectClient.translate("id_area_chart");
        	else
        		chartName = projectClient.translate("id_area_chart");
        		
			ChartView chart = new ChartView(projectClient, chartData, 
											chartName,
					                        projectClient.translate(groupId), 
					                        projectClient.translate(attributeId),
					                        ChartView.CHART_TYPE_AREA);
			projectClient.addReport(chartName, chart);
        }

        if (src == lineChartButton) {
        	ChartDataContainer chartData = createChartData(false);
        	String groupId = Task.getAttributeId(groupField);
        	String attributeId = Task.getAttributeId(yaxisField);
        	
        	String chartName;
        	if ((name != null) && (!"".equals(name)))
        		chartName = name+" - "+projectClient.translate("id_line_chart");
        	else
        		chartName = projectClient.translate("id_line_chart");
        	
			ChartView chart = new ChartView(projectClient, chartData, 
											chartName,
					                        projectClient.translate(groupId), 
					                        projectClient.translate(attributeId),
					                        ChartView.CHART_TYPE_LINE);
			projectClient.addReport(chartName, chart);
        }
		
		if (src == editItem) {
			for (int i=0; i<noSelectedRows; i++) {
				viewRow(selectedRows[i]);
			}
		}
		
		// "DeleteTask" is the action command bound to the Delete key in createGUI, so the key and
		// the menu item share this path.
		if ((src == deleteItem) ||
			(e.getActionCommand().equals("DeleteTask"))) {
			// Show a dialog to verify that the tasks should be deleted.
    		MessageDialog messageDialog
    		 			= new MessageDialog(projectClient, projectClient, true, true, true);

			messageDialog.setTitle(translate("id_delete"));
			messageDialog.setInformationMessage(translate("id_sure_delete"));
			messageDialog.showDialog();
			
			// Exit if the user answered with cancel.
			if (messageDialog.getResponse() == false)
				return;
    
			// Tasks are deleted one call at a time. The first failed call stops the loop, leaving
			// earlier deletions done and skipping taskUpdated.
			for (int i=0; i<noSelectedRows; i++) {
				// Get the id of the selected object.
				String tiPath = (String)taskListInstances.elementAt(selectedRows[i]);
				String id = xmlContainer.getAttribute(tiPath+".id");

				String response = projectClient.client.callService("deleteTask", id);
				if (!projectClient.responseOk(response)) {
					projectClient.errorLog(translate("id_err_service_failed"), response);
					return;
				}
			}

			projectClient.taskUpdated();
		}
		
		if (src == selectTaskItem) {
			for (int i=0; i<noSelectedRows; i++) {
				// Get the id of the selected object.
				String tiPath = (String)taskListInstances.elementAt(selectedRows[i]);
				String id = xmlContainer.getAttribute(tiPath+".id");
				projectClient.expandTreeNode(id);
			}
		}
		
		if (src == reportSelectedTasksItem) {
			String param = "";
			
			// At most 500 of the selected ids are sent. They are joined as "id=12|id=15" and
			// passed in the search expression slot of getTaskList.
			for (int i=0; (i<noSelectedRows) && (i<500); i++) {
				// Get the id of the selected object.
				String tiPath = (String)taskListInstances.elementAt(selectedRows[i]);
				String id = xmlContainer.getAttribute(tiPath+".id");
				
				if (i>0)
					param += "|";
				
				param += "id="+id;
			}
			
			String response = projectClient.client.callService("getTaskList", rootTaskId, param, sortType, sortUp, secondSortType, secondSortUp);

			if (!projectClient.responseOk(response)) {
				projectClient.errorLog(translate("id_err_service_failed"), response);
				return;
			}
			
			// Start the report
			projectClient.client.getServices().createStylesheet(sortType, 
										sortUp, 
										visibleColumns, 
										name, 
										projectClient.client.getCurrentUserId(),
										"autogenerated.xsl", "autogenerated_template.xsl");
		
			// Same fallback as in showReport. The selected tasks response is passed in instead of
			// the report's own data.
			if ("".equals(stylesheet)) stylesheet = "autogenerated.xsl";
			showReport(stylesheet, response);
		}
		
		// Call the super class to handle event that this class did not handle.
		super.actionPerformed(e);
	}
    
    /**
	 * Creates the chart buttons and adds them to the toolbar.
	 * 
	 * @param bgColor Background color for the new toolbar items.
	 */
	private void modifyToolBar(Color bgColor) {
		// Create the toolbar items.
		pieChartButton  = createButton(this, "id_pie_chart", "icons/piechartsmall.gif", bgColor);
		barChartButton  = createButton(this, "id_bar_chart", "icons/barchartsmall.gif", bgColor);
		areaChartButton = createButton(this, "id_area_chart", "icons/areachartsmall.gif", bgColor);
		lineChartButton = createButton(this, "id_line_chart", "icons/linechartsmall.gif", bgColor);
		
		// Add the new toolbar items.
		toolBar.addSeparator();
		toolBar.add(pieChartButton);
		toolBar.add(barChartButton);
		toolBar.add(areaChartButton);
		toolBar.add(lineChartButton);
	}

    /**
     * Creates the GUI, registers the delete key on the table and
     * adds the chart buttons to the toolbar.
     * 
     * @see ReportList#createGUI()
     */
    protected void createGUI() {
    	super.createGUI();
    	
		try {
            // The final true makes the stroke fire on key release. WHEN_FOCUSED limits it to when
            // the table has focus.
            KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
    		reportList.registerKeyboardAction(this, "DeleteTask", keyStroke, JComponent.WHEN_FOCUSED);

	    	// Add the chart buttons with a white background.
			modifyToolBar(Color.white);
            
	    	reportList.updateUI();
		}
    	catch (Exception e) {}
    }
    
    /**
     * Creates the data to be used in the charts.
     * 
     * @param pieChart true if the data is for a pie chart, which uses the
     * group field value for both axes.
     * 
     * @return ChartDataContainer to be used in the chart.
     */
	private ChartDataContainer createChartData(boolean pieChart) {
    	ChartDataContainer chartDataContainer = new ChartDataContainer();
    	
    	// Group counts "2" and "3" turn on accumulation. Together with the check further down, the
    	// four values combine as: "0" counts rows, "1" uses the field value, "2" counts rows
    	// accumulated, "3" uses the field value accumulated.
    	if (("2".equals(groupCount)) ||
    		("3".equals(groupCount))) 
    		chartDataContainer.setAccumulated(true);
    	
		// Rows of the table and positions in taskListInstances must match one to one. The model's
		// getRowCount returns taskListInstances.size(), so the table always has exactly as many
		// rows as the vector.
		for (int row=0; row<reportList.getRowCount(); row++) {
			String tiPath = (String)taskListInstances.elementAt(row);
		
			String groupFieldValue = xmlContainer.getAttribute(tiPath+"."+groupField);
			String yaxisFieldValue=null;
			
			// A pie chart has no separate y axis, so the group value serves as both category and
			// value.
			if (pieChart)
				yaxisFieldValue = groupFieldValue;
			else
				yaxisFieldValue = xmlContainer.getAttribute(tiPath+"."+yaxisField);

			// If we have only one-dimension data (types query) then the
			// rangeValue is always = 1 and groupName is the data
			if ((yaxisFieldValue != null) && (groupFieldValue != null)) {
				// For "0" and "2", each row adds 1 under its group value, so three rows with
				// status "open" give one bar of 3. Any other count parses the group field as a
				// number and files it under the translated field name as a single series.
				if (("0".equals(groupCount)) ||
					("2".equals(groupCount)))
					chartDataContainer.addValue(yaxisFieldValue, 
									  			groupFieldValue, 
									  			(double)1);
				else {
					// Add data to chart
					double rangeValue = PEUtil.string2Double(groupFieldValue);
					String attributeId = Task.getAttributeId(groupField);
					chartDataContainer.addValue(yaxisFieldValue, 
							  					projectClient.translate(attributeId), 
							  					rangeValue);
				}
			}
		}
		
		return chartDataContainer;
	}
	
	/**
	 * Called from within the ReportList class when a row in the
	 * table is right clicked.
	 */
	public void rightClickRow(MouseEvent e, int row) {
		// Get the id of the selected object.
		String tiPath = (String)taskListInstances.elementAt(row);
		String id = xmlContainer.getAttribute(tiPath+".id");
		
		createPopupMenu(id);

		// Show the popup menu a little later than right away.
		lastMouseEvent = e;
		// The runnable reads lastMouseEvent when it runs, not when it is queued. A newer right
		// click stored before then supplies the coordinates.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					popup.show(reportList, lastMouseEvent.getX(), lastMouseEvent.getY());
				}
			});
	}
	
	/**
	 * Called when a row is selected.
	 * 
	 * @param row of clicked item
	 */
	protected void rowSelected(int row) {
		// Get the id of the selected object.
		String tiPath = (String)taskListInstances.elementAt(row);
		String taskId = xmlContainer.getAttribute(tiPath+".id");

		// Let the client know that the task id has changed.
		if (taskId != null) {
			projectClient.taskSelected(taskId);
		}
	}
	
	/**
	 * Called when a table header is clicked on.
	 * 
	 * @param index of the clicked column
	 */
	protected void tableHeaderClick(int index) {
		java.util.Vector attributeVector = PEUtil.splitString(visibleColumns, ';');
		
		// Header indexes beyond the visible column list are ignored.
		if (index < attributeVector.size()) {
			String oldSortType = sortType;
			String oldSortUp = sortUp;
			
			String columnName = (String)attributeVector.elementAt(index);
		
			// Toggle the up/down arrow.
			if (sortType.equals(columnName)) {
				if (sortUp.equals("0"))
					sortUp = "1";
				else
					sortUp = "0";
			}
			else {
				sortType = columnName;
			}
        	
			// A new primary column moves the previous sort into second place. Example: sort
			// "name"/"1", then click "status", gives sort "status"/"1" and second sort "name"/"1".
			// Clicking the same column again leaves the second sort alone.
			if (!sortType.equals(oldSortType)) {
				secondSortType = oldSortType;
				secondSortUp = oldSortUp;
			}
			
			// Sorting is done by the server, so the list is fetched again with the new sort keys.
			updateTaskListData();
			
			// Update the list panel
			reportList.updateUI();
		}
	}
    
	/**
	 * Gets the secondSortType variable.
	 * 
	 * @return secondSortType
	 */
	public String getSecondSortType() {
		return secondSortType;
	}
	
	/**
	 * Sets the secondSortType variable.
	 * 
	 * @param sst sortType
	 */
	public void setSecondSortType(String sst) {
		secondSortType = sst;
	}
	
	/**
	 * Gets the secondSortUp variable.
	 * 
	 * @return secondSortUp
	 */
	public String getSecondSortUp() {
		return secondSortUp;
	}
	
	/**
	 * Sets the secondSortUp variable.
	 * 
	 * @param s secondSortUp
	 */
	public void setSecondSortUp(String s) {
		secondSortUp = s;
	}
}
