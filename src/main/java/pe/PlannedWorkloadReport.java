/*
 * Shows a table of planned workload over noUnits days or weeks, with data fetched from the
 * "getPlannedWorkloadReport" service. Settings come either from the shared properties that
 * PlannedWorkloadDialog writes (loadDialogProperties) or from a settings string (setSettings and
 * getSettings). updateTaskListData sends the settings to the service and parses the XML reply into
 * xmlContainer plus a vector of instance paths, and the table model reads both by row. Column 0
 * shows names, and columns 1 to noUnits show the attributes day0, day1 and so on. Selecting or
 * opening a row treats ids with two '-' parts as tasks; opening any other row starts a Gantt
 * chart.
 */
package pe;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class PlannedWorkloadReport extends ReportList {
  
  private XMLContainer xmlContainer;
  /**
   * Holds one XML path per table row, and each path is a prefix for the attributes read from
   * xmlContainer.
   */
  private Vector taskListInstances;
  private String rootTaskId;
  private String assignedTo;
  private int noUnits;
  private int interval;
  private Unit unitTree;
  private String openingTime;
  private int hoursInWorkday;

  public PlannedWorkloadReport(ProjectClient projectClient, String rootTaskId) {
    super(projectClient, "id_planned_workload_report");
    this.rootTaskId = rootTaskId;
    showReportList();
  }
  
  public PlannedWorkloadReport(ProjectClient projectClient, String rootTaskId, 
        String settings) {
    super(projectClient, "id_planned_workload_report");
    this.rootTaskId = rootTaskId;
    showReportList(settings);
  }
  
  public boolean initReportDialog() {
    // Starts both holders empty, so the table model reports zero rows until the first service
    // update.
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
    try {
      TableModel dataModel = new AbstractTableModel() {
        public String getColumnName(int column) {
          translate("day_format");
          SimpleDateFormat simpleDay = new SimpleDateFormat(translate("day_format"));
          switch (column) {
            case 0:
              return translate("id_name");
            default:
              // Headers count from today: with interval 0, column 3 is today plus 2 days; with
              // interval 1, it is today plus 2 weeks. Column 1 is always the current date.
              if (column < noUnits + 1) {
                Calendar c = Calendar.getInstance();
                if (interval == 0) { // Days
                  c.add(Calendar.DATE, column-1);
                } else { // Weeks
                  c.add(Calendar.WEEK_OF_YEAR, column-1);
                }
                return simpleDay.format(c.getTime());
              }
              return "";
          }
        }
        // One name column plus one column per unit, so noUnits = 10 gives 11 columns.
        public int getColumnCount() { return noUnits+1; }
        public int getRowCount() { return taskListInstances.size();}
        public Object getValueAt(int row, int col) {
          String childPath = (String) taskListInstances.elementAt(row);
          switch (col) {
            case 0:
              return xmlContainer.getAttribute(childPath+".name");
            default:
              if (col < noUnits + 1) {
                // Column col reads attribute "day" + (col-1), so column 1 reads day0. The name
                // "day" is used even when the interval is weeks.
                return xmlContainer.getAttribute(childPath+".day"+
                  (col-1));
              }
              return "";
          }
        }
      };
      return dataModel;
    } catch (Exception e) {
      projectClient.errorLog("Exception="+e.getMessage());
      e.printStackTrace();
    }
    // Reached only if building the model throws, in which case the caller gets null.
    return null;
  }

  protected void setTableProperties(JTable list) {
    // The Gantt cell renderer is registered for the class of column 0, so it applies to every
    // column that reports the same class.
    list.setDefaultRenderer(list.getColumnClass(0), 
      new GANTTTableCellRenderer());
  }

  private boolean updateTaskListData() {
    // The six settings are sent positionally, with the integers converted to strings.
    xmlResponse = projectClient.client.callService("getPlannedWorkloadReport", 
      rootTaskId, assignedTo, PEUtil.int2String(noUnits), PEUtil.int2String(interval),
      openingTime, PEUtil.int2String(hoursInWorkday));
    // On failure the old xmlContainer and row vector are kept, so the table still shows the
    // previous data.
    if (!projectClient.responseOk(xmlResponse)) {
      projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
      return false;
    }
    // A fresh container is used so attributes from an earlier reply cannot mix with the new rows.
    xmlContainer = new XMLContainer();
    xmlContainer.addXMLString(xmlResponse);
    taskListInstances = xmlContainer.getInstanceComponents("planned_workload_report");

    return true;
  }

  public void loadProperties() {
    super.loadProperties();
    loadDialogProperties();
  }

  public void loadDialogProperties() {
    // Reads the keys that PlannedWorkloadDialog.saveData writes, with the same defaults that its
    // fillData uses.
    assignedTo = projectClient.properties.getProperty(
      reportTitleId+".units", "");

    interval = projectClient.string2Int(
      projectClient.properties.getProperty(
        reportTitleId+".interval", "0"));
    noUnits = projectClient.string2Int(
      projectClient.properties.getProperty(
        reportTitleId+".no_units", "10"));

    openingTime = projectClient.properties.getProperty(
      reportTitleId+".opening_time", "08:00");
    hoursInWorkday = projectClient.string2Int(
      projectClient.properties.getProperty(
        reportTitleId+".hours_in_workday", "8"));
  }

  public boolean canShowProperties() { return true; }

  public boolean showProperties() {
    PlannedWorkloadDialog dialog = new PlannedWorkloadDialog(projectClient, rootTaskId);
    dialog.showDialog();
    if (dialog.closedOk()) {
      // Settings are reloaded only when the dialog closes with OK, so cancelling keeps the current
      // values.
      loadDialogProperties();
      return true;
    }
    return false;
  }

  public boolean canShowReport() { return true; }

  public void showReport() { 
    // Sends the same six values as updateTaskListData, here as param1 to param6 of the form
    // request.
    HTTPRequest request = new HTTPRequest();
    request.setCommand("servicePlannedWorkloadForm");
    request.addParameter("param1", rootTaskId);
    request.addParameter("param2", assignedTo);
    request.addParameter("param3", PEUtil.int2String(noUnits));
    request.addParameter("param4", PEUtil.int2String(interval));
    request.addParameter("param5", openingTime);
    request.addParameter("param6", PEUtil.int2String(hoursInWorkday));

    String response = projectClient.client.callOnOffLineService(request); 
    if (!projectClient.responseOk(response)) {
      projectClient.errorLog(translate("id_err_service_failed"), response);
      return;
    }
    
    // Write response to a file and display in the Web Browser
    try {
      // The file is named after the report title in the working directory and is overwritten on
      // every call, because append is false.
      String filename = reportTitle+".html";
      File file = new File(filename);
      String fullPath = file.getCanonicalPath();

      FileOutputStream o=new FileOutputStream(file, false);
      o.write((response.getBytes("UTF-8")));
      o.close();
      
      Runtime r = Runtime.getRuntime();
      // The command line is the configured browser followed by the canonical path of the written
      // file.
      r.exec(projectClient.defaultWebBrowser 
                    +" \""
                    +fullPath
                    +"\"");
    } catch (Exception e) {
      projectClient.errorLog("Exception="+e.getMessage());
      e.printStackTrace();
    }
  }

  public void setSettings(String settings) {
    // Uses the same key names that getSettings writes, so a saved settings string restores this
    // report.
    Properties p = parseSettings(settings);
    rootTaskId = p.getProperty("root_task_id");
    assignedTo = p.getProperty("units");
    interval = PEUtil.string2Int(p.getProperty("interval"));
    noUnits = PEUtil.string2Int(p.getProperty("no_units"));
    openingTime = p.getProperty("opening_time");
    hoursInWorkday = PEUtil.string2Int(p.getProperty("hours_in_workday"));
  }
   
  public String getSettings() {
    Properties p = new Properties();
    p.put("root_task_id", rootTaskId);
    p.put("units", assignedTo);
    p.put("interval", PEUtil.int2String(interval));
    p.put("no_units", PEUtil.int2String(noUnits));
    p.put("opening_time", openingTime);
    p.put("hours_in_workday", PEUtil.int2String(hoursInWorkday));
    return createSettings(p);
  }

  public boolean canShowReportTask() { return true; }

  public void showReportTask() { 
    projectClient.expandTreeNode(rootTaskId); 
  }

  public void setReportTask() { 
    TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, 
      rootTaskId);
    dialog.showDialog();
    if (dialog.closedOk()) {
      rootTaskId = dialog.getSelectedTaskId();
      projectClient.setWaitCursor();
      // Sets the wait cursor while the report is rebuilt for the newly chosen root task.
      updateDialog();
      projectClient.setNormalCursor();
    }
  }

  public void viewRow(int row) {
    String childPath = (String) taskListInstances.elementAt(row);
    String id = xmlContainer.getAttribute(childPath+".id");
    // An id such as "t-42" splits into two parts, and the second part, "42", is taken as the task
    // id. An id that splits into any other number of parts goes to the Gantt branch.
    Vector parts = PEUtil.splitString(id, '-');
    if (parts.size() == 2) {
      String taskId = (String) parts.elementAt(1);
      TaskDialog taskDialog = new TaskDialog(projectClient, taskId, -1, null);
      taskDialog.showDialog();
    } else {
      // View Gantt Chart
      projectClient.properties.setProperty("id_gantt_chart.interval", 
        projectClient.int2String(interval));
      projectClient.properties.setProperty("id_gantt_chart.no_units", 
        projectClient.int2String(noUnits));
      // This report's settings are copied into the id_gantt_chart keys, with the row id as the
      // unit list, before the chart is created.
      projectClient.properties.setProperty("id_gantt_chart.units", id);
      projectClient.properties.setProperty("id_gantt_chart.opening_time", openingTime);
      projectClient.properties.setProperty("id_gantt_chart.hours_in_workday", 
        projectClient.int2String(hoursInWorkday));
      GANTTChart list = new GANTTChart(projectClient, rootTaskId);
      projectClient.addReport("id_gantt_chart", list);
    }
  }

  protected void rowSelected(int row) {
    String childPath = (String) taskListInstances.elementAt(row);
    String id = xmlContainer.getAttribute(childPath+".id");
    // Rows without an id attribute are ignored when selected; only two-part ids notify the client
    // of a task selection.
    if (id != null) {
      Vector parts = PEUtil.splitString(id, '-');
      if (parts.size() == 2) {
        String taskId = (String) parts.elementAt(1);
        projectClient.taskSelected(taskId);
      }
    }
  }
}
