/*
 * Shows a five-column table for one root task: each row's title, work done and work left, plus the
 * matching total columns. All values are taken as they are from the getEstimationSummaryReport
 * reply, and no sums are computed on the client. updateTaskListData parses the reply into
 * xmlContainer and lists the row paths in taskListInstances. The anonymous table model,
 * mouseClicked and rowSelected all index that list by row and read attributes from the same
 * container. rootTaskId is the only setting. It is saved through getSettings and changed by
 * setReportTask, which refreshes the table.
 */
package pe;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * EstimationSummaryList, visar summerade rader, dvs avklarat och kvar 
 * att göra på uppgiften som sådan, samt totalerna för hela trädet
 * 
 */
public class EstimationSummaryList extends ReportList {

    /**
     * Parsed service reply. Cells are read using a row path plus an attribute suffix such as
     * .work_done.
     */
    private XMLContainer xmlContainer;
    /**
     * Row paths in display order, where table row n is element n. It must be replaced together
     * with xmlContainer so that indexes match.
     */
    private Vector taskListInstances;
    private String rootTaskId;

    /**
     * Constructor for EstimationSummaryList.
     * @param projectClient
     * @param rootTaskId
     */
    public EstimationSummaryList(ProjectClient projectClient, String rootTaskId) {
        super(projectClient, "id_estimation_summary_list");
        this.rootTaskId = rootTaskId;
        showReportList();
    }

    /**
     * Constructor for EstimationSummaryList.
     * @param projectClient
     * @param rootTaskId
     * @param settings
     */
    public EstimationSummaryList(ProjectClient projectClient, String rootTaskId, String settings) {
        super(projectClient, "id_estimation_summary_list");
        this.rootTaskId = rootTaskId;
        showReportList(settings); 
    }

    /**
     * initReportDialog, initmetod
     * 
     * @return boolean
     */
    public boolean initReportDialog() {
        // Starts with an empty list and container so the model reports zero rows until a fetch
        // succeeds.
        taskListInstances = new Vector();
        xmlContainer      = new XMLContainer();
        return true;
    }

    /**
     * updateReportDialog, uppdateringsmetod
     * 
     * @return boolean
     */
    public boolean updateReportDialog() {
        return updateTaskListData();
    }

    /**
     * getReportColor, definiera klientens färg
     * 
     * @return Color
     */
    public Color getReportColor() {
        // Fixed RGB tint (230, 240, 220) used for this report.
        return new Color(230, 240, 220);
    }

    /**
     * mouseClicked, när användaren klickar (hanteras av basklassen)
     * 
     * @param e
     */
    public void mouseClicked(MouseEvent e) {
        // Dubbelklick visar aktuellt objekt
        if (e.getClickCount() == 2) {
            int row = reportList.rowAtPoint(e.getPoint());
            // A negative row means the double click hit no row, so no dialog is opened.
            if (row < 0) return;
            String childPath = (String)taskListInstances.elementAt(row);
            // The row's .id attribute names the task that TaskDialog opens.
            String id = xmlContainer.getAttribute(childPath + ".id");
            TaskDialog taskDialog = new TaskDialog(projectClient, id, -1, null);
            taskDialog.showDialog();
        }
    }

    /**
     * createTableModel, skapa den datamodell som bestämmer innehållet
     * 
     * @return TableModel
     */
    protected TableModel createTableModel() {
        try {
            TableModel dataModel = new AbstractTableModel() {

                public String getColumnName(int column) {
                    switch(column) {
                    case 0: return translate("id_title"); 
                    case 1: return translate("id_work_done"); 
                    case 2: return translate("id_work_left"); 
                    case 3: return translate("id_tot_work_done"); 
                    case 4: return translate("id_tot_work_left"); 
                    default: return ""; }
                }

                public int getColumnCount() {
                    // Must agree with the cases in getColumnName and getValueAt, where any index
                    // other than 0 to 4 yields an empty string.
                    return 5;
                }

                public int getRowCount() {
                    return taskListInstances.size();
                }

                public Object getValueAt(int row, int col) {
                    // Reads the outer fields at call time, so one model keeps working across
                    // fetches. Example: row 1, column 4 returns the attribute at element 1 of
                    // taskListInstances plus ".work_left_total".
                    String childPath = (String)taskListInstances.elementAt(row);
                    switch(col) {
                    case 0: return xmlContainer.getAttribute(childPath + ".title"); 
                    case 1: return xmlContainer.getAttribute(childPath + ".work_done"); 
                    case 2: return xmlContainer.getAttribute(childPath + ".work_left"); 
                    case 3: return xmlContainer.getAttribute(childPath + ".work_done_total"); 
                    case 4: return xmlContainer.getAttribute(childPath + ".work_left_total"); 
                    default: return ""; }
                }
            };

            // Klar
            return dataModel;

        } catch(Exception e) {
        }
        // Null is returned only if building the model threw, and the exception is dropped without
        // logging.
        return null;

    }

    /**
     * updateTaskListData, lägger till uppgifter
     * 
     * @return boolean
     */
    private boolean updateTaskListData() {

        // The reply is kept in the inherited xmlResponse field so the error log can include the
        // raw reply.
        xmlResponse = projectClient.client.callService("getEstimationSummaryReport", rootTaskId);
        if (!projectClient.responseOk(xmlResponse)) {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            // On a failed reply the previous container and row list are kept, so the table still
            // shows the earlier data.
            return false;
        }
        // A new container per fetch keeps attributes from an earlier reply out of this one.
        xmlContainer = new XMLContainer();
        xmlContainer.addXMLString(xmlResponse);
        // Each estimation_summary_report instance becomes one table row, in the container's order.
        taskListInstances = xmlContainer.getInstanceComponents("estimation_summary_report");
        
        // OK
        return true;
        
    }


    /**
     * canShowReport
     * 
     * @return boolean
     */
    public boolean canShowReport() {
        return true;
    }

    /**
     * showReport, visa rapporten
     */
    public void showReport() {
        showReport("estimation_summary_report.xsl");
    }

    /**
     * setSettings, lagra inställningarna
     * 
     * @param settings
     */
    public void setSettings(String settings) {
        Properties p     = parseSettings(settings);
        // A missing key leaves rootTaskId null.
        rootTaskId = p.getProperty("root_task_id");
    }

    /**
     * getSettings, inställningarna returneras.
     * @return String
     */
    public String getSettings() {
        Properties p = new Properties();
        // rootTaskId must be non-null here, since Properties is a Hashtable and put throws
        // NullPointerException on a null value.
        p.put("root_task_id", rootTaskId);
        return createSettings(p);
    }

    /**
     * canShowReportTask
     * @return boolean, kan bas objektets rapportuppgift visas
     */
    public boolean canShowReportTask() {
        return true;
    }

    /**
     * showReportTask, visa rapportobjektet
     */
    public void showReportTask() {
        // Reveals the report's root task in the project tree.
        projectClient.expandTreeNode(rootTaskId);
    }

    /**
     * setReportTask
     */
    public void setReportTask() {
        TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, rootTaskId);
        dialog.showDialog();
        if (dialog.closedOk()) {
            // The new root is stored before updateDialog, so the refresh queries the chosen task.
            // The wait cursor covers only that refresh.
            rootTaskId = dialog.getSelectedTaskId();
            projectClient.setWaitCursor();
            updateDialog();
            projectClient.setNormalCursor();
        }
        
    }
    
    /**
     * rowSelected, en enskild rad
     * 
     * @param row
     */
    protected void rowSelected(int row) {
        String childPath   = (String)taskListInstances.elementAt(row);
        String taskId = xmlContainer.getAttribute(childPath + ".id");
        // Rows without an .id attribute leave the current task selection unchanged.
        if (taskId != null) {
            projectClient.taskSelected(taskId);
        }
    }

}
