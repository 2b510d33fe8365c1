/*
 * Shows the estimation history of one root task as a four-column table of resource, date,
 * estimation and accuracy, fetched from the getEstimationHistoryReport service. initReportDialog
 * needs the client's unit tree to turn each row's user id into a display name, and it also sets up
 * the two date formatters. updateReportListData fills xmlContainer and taskListInstances, and the
 * anonymous table model reads those by row index. Only rootTaskId is kept in the settings. Double
 * clicks do nothing, and row selection is not handled in this class.
 */
package pe;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * EstimationHistory, estimeringshistorik - vem gjorde vad när.
 * 
 */
public class EstimationHistory extends ReportList {

    private XMLContainer xmlContainer;
    private Vector taskListInstances;
    private String rootTaskId;
    /**
     * Taken from the client at init and used to resolve user ids to names for column 0.
     */
    private Unit unitTree;

    /**
     * Constructor for EstimationHistory.
     * 
     * @param projectClient
     * @param rootTaskId
     */
    public EstimationHistory(ProjectClient projectClient, String rootTaskId) {
        super(projectClient, "id_estimation_history_list");
        this.rootTaskId = rootTaskId;
        showReportList();
    }

    /**
     * Constructor for EstimationHistory.
     * 
     * @param projectClient
     * @param rootTaskId
     * @param settings
     */
    public EstimationHistory(ProjectClient projectClient, String rootTaskId, String settings) {
        super(projectClient, "id_estimation_history_list");
        this.rootTaskId = rootTaskId;
        showReportList(settings);
    }

    /**
     * initReportDialog, initmetod
     * 
     * @return boolean
     */
    public boolean initReportDialog() {
        taskListInstances = new Vector();
        unitTree        = projectClient.unitTree;
        // Without a unit tree the names in column 0 cannot be resolved, so init reports failure
        // and stops before the formatters are set.
        if (unitTree == null) {
            return false;
        }
        // simpleDate follows the translated datetime_format, and simpleSqlDate has the fixed
        // pattern yyyy-MM-dd HH:mm:ss. Both are inherited fields.
        simpleDate = new SimpleDateFormat(translate("datetime_format"));
        simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
        return new Color(240, 230, 220);
    }

    /**
     * mouseClicked, när användaren klickar (hanteras av basklassen)
     * 
     * @param e
     */
    public void mouseClicked(MouseEvent e) {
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
                    case 0: return translate("id_resource"); 
                    case 1: return translate("id_date"); 
                    case 2: return translate("id_estimation"); 
                    case 3: return translate("id_accuracy"); 
                    default: return ""; }
                }

                public int getColumnCount() {
                    // Must agree with getColumnName and getValueAt, where index 3 is the last real
                    // column.
                    return 4;
                }

                public int getRowCount() {
                    return taskListInstances.size();
                }

                public Object getValueAt(int row, int col) {
                    // Row n reads path n from taskListInstances. Columns 2 and 3 show the raw
                    // attributes, while columns 0 and 1 are converted first.
                    String childPath = (String)taskListInstances.elementAt(row);
                    switch(col) {
                    case 0: 
                        Unit u = unitTree.findUnit(xmlContainer.getAttribute(childPath + ".user"));
                        // A user id that is not in the unit tree gives an empty cell rather than
                        // null.
                        if (u != null) {
                            return u.name;
                        }
                        return "";
                    // The raw date attribute is passed through the inherited convertDate before it
                    // is displayed.
                    case 1: return convertDate(xmlContainer.getAttribute(childPath + ".date")); 
                    case 2: return xmlContainer.getAttribute(childPath + ".estimation"); 
                    case 3: return xmlContainer.getAttribute(childPath + ".accuracy"); 
                    default: return ""; }
                }
            };

            // Klar
            return dataModel;

        } catch(Exception e) {}
        // Null is returned only if building the model threw, and in that case the exception is
        // dropped without logging.
        return null;

    }

    /**
     * Fetches the history for rootTaskId and rebuilds the row list. It returns false and logs the
     * reply when the service response is not ok.
     */
    private boolean updateReportListData() {

        // Läs in
        xmlContainer = new XMLContainer();
        xmlResponse = projectClient.client.callService("getEstimationHistoryReport", rootTaskId);
        if (!projectClient.responseOk(xmlResponse)) {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            return false;
        }
        xmlContainer.addXMLString(xmlResponse);
        // Each estimation_history instance becomes one row, in the order the container returns
        // them.
        taskListInstances = xmlContainer.getInstanceComponents("estimation_history");
        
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
        showReport("estimation_history_report.xsl");
    }

    /**
     * setSettings, lagra inställningarna
     * 
     * @param settings
     */
    public void setSettings(String settings) {
        Properties p     = parseSettings(settings);
        // Only the root task is persisted, and a missing key leaves rootTaskId null.
        rootTaskId = p.getProperty("root_task_id");
    }

    /**
     * getSettings, inställningarna returneras.
     * @return String
     */
    public String getSettings() {
        Properties p = new Properties();
        // rootTaskId must be non-null here, since Properties rejects null values with
        // NullPointerException.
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

}
