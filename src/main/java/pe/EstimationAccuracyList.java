/*
 * Shows a five-column table of estimate accuracy rows for one root task and one user, fetched from
 * the getEstimationAccuracyReport service. updateReportListData parses the reply into xmlContainer
 * and stores the row paths in taskListInstances. The anonymous table model, mouseClicked and
 * rowSelected all index that list by row number and read attributes from the same container, so
 * the two fields have to be replaced together. rootTaskId and userId are the service arguments and
 * are saved and restored as settings. They are changed through showProperties and setReportTask,
 * and both of those lead to a fresh fetch.
 */
package pe;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * EstimationAccuracyList, visar listan med estimerings-noggranhet
 * 
 */
public class EstimationAccuracyList extends ReportList {

    /**
     * Parsed service reply. Every cell is read from here using a row path plus an attribute suffix
     * such as .title or .accuracy.
     */
    private XMLContainer xmlContainer;
    /**
     * Row paths in display order, one per table row, so table row n maps to element n.
     */
    private Vector taskListInstances;
    private String rootTaskId;
    /**
     * Second argument to the report service, and the only value showProperties lets the user
     * change.
     */
    private String userId;

    /**
     * Constructor for EstimationAccuracyList.
     * 
     * @param projectClient
     * @param rootTaskId
     * @param userId
     */
    public EstimationAccuracyList(ProjectClient projectClient, String rootTaskId, String userId) {
        super(projectClient, "id_estimation_accuracy_list");
        this.rootTaskId = rootTaskId;
        this.userId = userId;
        showReportList();
    }

    /**
     * Constructor for EstimationAccuracyList.
     * 
     * @param projectClient
     * @param settings
     */
    public EstimationAccuracyList(ProjectClient projectClient, String settings) {
        // rootTaskId and userId are not assigned in this constructor; setSettings is the method
        // that fills both from a settings string.
        super(projectClient, "id_estimation_accuracy_list");
        showReportList(settings); 
    }

    /**
     * initReportDialog, initmetod
     * 
     * @return boolean
     */
    public boolean initReportDialog() {
        // Starts with an empty list and container so the table model reports zero rows until a
        // fetch succeeds.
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
        return updateReportListData();
    }

    /**
     * getReportColor, definiera klientens färg
     * 
     * @return Color
     */
    public Color getReportColor() {
        // Fixed RGB tint (240, 230, 240) used for this report.
        return new Color(240, 230, 240);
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
            // A negative row means the click hit no row, for example empty space below the last
            // row, so nothing is opened.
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
                    case 1: return translate("id_first_estimate"); 
                    case 2: return translate("id_final_estimate"); 
                    case 3: return translate("id_accuracy"); 
                    case 4: return translate("id_average_accuracy"); 
                    default: return ""; }
                }

                // Must agree with the cases in getColumnName and getValueAt, where index 4 is the
                // last real column and any other index yields an empty string.
                public int getColumnCount() {
                    return 5;
                }

                public int getRowCount() {
                    return taskListInstances.size();
                }

                // Reads the outer fields at call time, so after updateReportListData swaps them
                // the same model shows the new data. Example: row 2, column 3 returns the
                // attribute at element 2 of taskListInstances plus ".accuracy", exactly as the
                // service sent it. Nothing is computed here.
                public Object getValueAt(int row, int col) {
                    String childPath = (String)taskListInstances.elementAt(row);
                    switch(col) {
                    case 0: return xmlContainer.getAttribute(childPath + ".title"); 
                    case 1: return xmlContainer.getAttribute(childPath + ".first"); 
                    case 2: return xmlContainer.getAttribute(childPath + ".final"); 
                    case 3: return xmlContainer.getAttribute(childPath + ".accuracy"); 
                    case 4: return xmlContainer.getAttribute(childPath + ".average_accuracy"); 
                    default: return ""; }
                }
            };

            // Klar
            return dataModel;

        } catch(Exception e) {
            projectClient.errorLog("Exception=" + e.getMessage());
            e.printStackTrace();
        }
        // Null is returned only if building the model threw, and the error has been logged by
        // then.
        return null;

    }

    /**
     * updateReportListData, lägger till estimeringsposter
     * 
     * @return boolean
     */
    private boolean updateReportListData() {

        // The reply is kept in the inherited xmlResponse field so the error log below can include
        // the raw reply.
        xmlResponse = projectClient.client.callService("getEstimationAccuracyReport", rootTaskId, userId);
        if (!projectClient.responseOk(xmlResponse)) {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            // On a failed reply the old container and row list stay untouched, so the table keeps
            // showing the previous data.
            return false;
        }
        // Each fetch gets a new container, so attributes from an earlier reply cannot mix into
        // this one.
        xmlContainer = new XMLContainer();
        xmlContainer.addXMLString(xmlResponse);
        taskListInstances = xmlContainer.getInstanceComponents("estimation_accuracy_report");
        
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
        showReport("estimation_accuracy_report.xsl");
    }

    /**
     * setSettings, lagra inställningarna
     * 
     * @param settings
     */
    public void setSettings(String settings) {
        Properties p     = parseSettings(settings);
        // getProperty gives null for a missing key, which leaves the field null.
        rootTaskId = p.getProperty("root_task_id");
        userId     = p.getProperty("user_id");
    }

    /**
     * getSettings, inställningarna returneras.
     * @return String
     */
    public String getSettings() {
        Properties p = new Properties();
        // Both fields must be non-null here, because Properties is a Hashtable and put throws
        // NullPointerException on a null value.
        p.put("root_task_id", rootTaskId);
        p.put("user_id", userId);
        return createSettings(p);
    }

    /**
     * canShowProperties
     * 
     * @return boolean
     */
    public boolean canShowProperties() {
        return true;
    }

    /**
     * showProperties, de gemensamma egenskaperna kan redigeras.
     * @return boolean, true-> Ändringarna har verkställts OK
     */
    public boolean showProperties() {

        // Redigera
        EstimationAccuracyDialog dialog = new EstimationAccuracyDialog(projectClient, rootTaskId);
        // Only the user id is edited, and the root task passed to the dialog stays as it is.
        dialog.setUserId(userId);
        dialog.showDialog();
        if (dialog.closedOk()) {
            userId = dialog.getUserId();
            // Refetches with the new user and then installs a fresh model, so the table re-reads
            // its columns and row count.
            updateReportListData();
            reportList.setModel(createTableModel());
            return true;
        }
        return false;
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
        projectClient.expandTreeNode(rootTaskId);
    }

    /**
     * setReportTask
     */
    public void setReportTask() {
        TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, rootTaskId);
        dialog.showDialog();
        if (dialog.closedOk()) {
            rootTaskId = dialog.getSelectedTaskId();
            // The wait cursor covers only the refresh, which runs after the user has confirmed a
            // new root task.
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
