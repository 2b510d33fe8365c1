/*
 * Shows the server's task hierarchy as a Swing tree with a toolbar and a right-click popup menu,
 * and turns user actions into calls on named services through projectClient.client. Almost every
 * action first calls retrieveSelectedNode to refresh the shared menuNode/menuTask pair, then calls
 * a service with the selected task id, logs any failed response and, on success, calls
 * projectClient.taskUpdated. updateTaskTree fetches the whole tree and merges it into the existing
 * nodes by position and id, so unchanged nodes and their Task objects are kept. The popup menu is
 * rebuilt for the current selection each time it opens, and enableMenuItems must run after that
 * rebuild because it acts on the new item instances. copiedNodes keeps the nodes chosen by copy
 * until a later paste or move uses them as sources.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This class implements a tree component for the tasks.
 */
public class TaskTree extends JPanel implements MouseListener, ActionListener, IProjectDialog, KeyListener, TreeSelectionListener {
    /**
     * The tree widget. Its model is rooted at rootNode, which is hidden, so the top task returned
     * by the server appears as the first visible row.
     */
    private DnDJTree taskTree;
    /**
     * Holder passed into the merge: updateTaskTree replaces it with a fresh empty Task whose
     * single child is the parsed server tree, while rootNode keeps the empty Task it was built
     * with as its user object.
     */
    private Task rootTask;
    private DefaultMutableTreeNode rootNode;
    private XMLContainer xmlContainer;
    private ProjectClient projectClient;
    private Task menuTask; // the last selected task
    private DefaultMutableTreeNode menuNode; // the last selected node
    private DefaultMutableTreeNode copiedNode; // the last copied node
    /**
     * Clipboard of tree nodes captured by copySelectedTask; it is null until the first copy, and
     * paste and move read each node's Task id only when they run. Paste and move menu items are
     * enabled only while it is non-null.
     */
    private Vector copiedNodes;
    /**
     * Saved so the popup runnable, which runs later on the event queue, still has the coordinates
     * of the triggering click.
     */
    private MouseEvent lastMouseEvent;
    /**
     * Filled by createMenu from the getReports service each time the popup is built, and used to
     * resolve "report:" action commands; it is null when that service fails.
     */
    private ReportContainer reportContainer = null;
    /**
     * Static, so the last folder used by any import or export chooser is shared by every TaskTree
     * and reused as the starting directory of the next chooser.
     */
    private static String lastPath = null; // where to store next
    /**
     * Rebuilt by createMenu on every popup trigger; the item fields below are reassigned at the
     * same time, so actionPerformed always compares event sources against the most recently built
     * instances.
     */
    private JPopupMenu popup;
    private JMenu addNewTemplateMenu;
    private JMenuItem editItem;
    private JMenuItem addFolderItem;
    private JMenuItem addTaskTemplateItem;
    private JMenuItem moveUpItem;
    private JMenuItem moveDownItem;
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenuItem pasteSiblingItem;
    private JMenuItem moveToItem;
    private JMenuItem moveToSiblingItem;
    private JMenuItem deleteItem;
    private JMenuItem repeatItem;
    private JMenuItem reassignItem;
    private JMenuItem createBaselineItem;
    private JMenuItem activateTemplatesItem;
    private JMenuItem taskToTemplateItem;
    private JMenuItem taskListItem;
    private JMenuItem statusListItem;
    private JMenuItem burndownReportItem;
    private JMenuItem lateTaskListItem;
    private JMenuItem workloadListItem;
    private JMenuItem estimationSummaryListItem;
    private JMenuItem estimationHistoryItem;
    private JMenuItem estimationAccuracyListItem;
    private JMenuItem ganttChartListItem;
    private JMenuItem trackingGanttChartListItem;
    private JMenuItem levelResourcesListItem;
    private JMenuItem importTextItem;
    private JMenuItem importItem;
    private JMenuItem exportItem;
    private JMenuItem searchItem;
    private JMenuItem importMSProjectItem;
    private JMenu actionMenu;
    private JMenuItem startTaskItem;
    private JMenuItem completeTaskItem;
    private JMenuItem resetTaskItem;
    /**
     * Parallel vectors built in createMenu from the getActions response: the item at index i is
     * matched by identity in actionPerformed and the KeyValue at the same index holds the task id
     * and action name to execute.
     */
    private Vector transitionActionItems = null;
    private Vector transitionActionValues = null;
    private JButton updateButton;
    private JButton editButton;
    private JButton addButton;
    private JButton upButton;
    private JButton downButton;
    private JButton reportButton;
    private JButton deleteButton;
    private JMenu addNewMenu;
    private JMenu reportMenu;
    private JMenu importMenu;
    /**
     * Icon settings read from settings/icon.properties under the data root; the renderer falls
     * back to these when the client is offline or the getIconProperties service fails.
     */
    private Properties iconProperties = null;
    /**
     * Cell renderer for the tree; updateTaskTree passes it the change-flag date on every refresh,
     * so it must exist before the first refresh.
     */
    private TaskTreeCellRenderer renderer;

    /*
    * Constructor reads the tasks into the tree
    *
    */
    public TaskTree(ProjectClient projectClient) {
        // The icon properties are loaded before createGUI because createTaskTreePanel may build
        // the renderer from them. createMenu runs while taskTree is still null, so it builds only
        // the edit item and the template submenu and returns; the complete menu is built when a
        // popup is first shown.
        this.projectClient = projectClient;

        // read icon properties
        try {
            // A missing or unreadable file is logged and construction carries on, leaving
            // iconProperties null or only partly loaded.
            FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + "settings/icon.properties");
            iconProperties = new Properties();
            iconProperties.load(in);
            in.close();
        }
        catch (Exception e) {
            projectClient.errorLog(translate("id_err_no_icon_properties"));
        }

        menuTask = null;
        menuNode = null;
        copiedNode = null;
        copiedNodes = null;
        createMenu();
        createGUI();
        setVisible(true);
    }


    /**
     * Part of IProjectDialog; it refreshes the tree and returns false when the getTaskTree service
     * fails.
     */
    public boolean updateDialog() {
        return updateTaskTree();
    }


    public void storeProperties() {
    }


    /**
     * The following MouseListener methods will respond to a click as a final
     * mouse event. This is necessary for the popup menu.
     * The popup menu becomes visible when following events are pressed:
     * - mousePressed on MacOS
     * - mouseReleased on Windows and other platforms
     */
    public void mouseClicked(MouseEvent e) {
        // A single click only syncs menuNode/menuTask with the selection. A double click opens the
        // TaskDialog with the same -1 argument editSelectedTask uses; setToggleClickCount(0) in
        // createTaskTreePanel keeps the double click from also expanding or collapsing the node.
        if (e.getClickCount() == 1) {
            retrieveSelectedNode();
        }
        else if (e.getClickCount() == 2) {
            retrieveSelectedNode();
            if (menuTask != null) {
                TaskDialog taskDialog = new TaskDialog(projectClient, menuTask.id, -1, null);
                taskDialog.showDialog();
            }
        }
    }


    /**
     * Handles the popup trigger on platforms that report it on press. The row number is computed
     * but only the path decides whether a popup is shown.
     */
    public void mousePressed(MouseEvent e) {
        // check for right click or MacOS Control-leftclick
        if (e.isPopupTrigger()) {
            int rowForLoc = taskTree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = taskTree.getPathForLocation(e.getX(), e.getY());
            // A click on empty space yields no path, so no popup is shown. A click on a node that
            // is already selected keeps the current multi-selection intact; otherwise the
            // selection collapses to the clicked node.
            if (selPath != null) {
                if (!taskTree.isPathSelected(selPath)) {
                    taskTree.setSelectionPath(selPath);
                }
                // defer invocation of the popup until pending mouse events have been handled
                lastMouseEvent = e;
                // The popup is built inside invokeLater so the selection change has been processed
                // first. Inside the runnable the order matters: the selection is read, createMenu
                // rebuilds the menu for that task, enableMenuItems sets states on the new items,
                // and only then is the menu shown.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        retrieveSelectedNode();
                        createMenu();
                        enableMenuItems();
                        popup.show(taskTree, lastMouseEvent.getX(), lastMouseEvent.getY());
                    }
                });
            }
        }
    }


    /**
     * Same handling as mousePressed for platforms that report the popup trigger on release; the
     * isVisible check keeps a popup already opened by the press from being built and shown a
     * second time.
     */
    public void mouseReleased(MouseEvent e) {
        // check for right click (Windows et al.)
        if (e.isPopupTrigger() && !popup.isVisible()) {
            int rowForLoc = taskTree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = taskTree.getPathForLocation(e.getX(), e.getY());
            if (selPath != null) {
                if (!taskTree.isPathSelected(selPath)) {
                    taskTree.setSelectionPath(selPath);
                }
                // defer invocation of the popup until pending mouse events have been handled
                lastMouseEvent = e;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        retrieveSelectedNode();
                        createMenu();
                        enableMenuItems();
                        popup.show(taskTree, lastMouseEvent.getX(), lastMouseEvent.getY());
                    }
                });
            }
        }
    }


    public void mouseEntered(MouseEvent e) { }


    public void mouseExited(MouseEvent e) { }


    /**
     * Dispatches by event source identity for buttons and menu items, by action command for the
     * keyboard bindings registered in createTaskTreePanel, and finally by the "report:", "task:"
     * and "template:" command prefixes set on dynamically built menu items.
     */
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        Object src = e.getSource();
        // The update button does not need a selection, so it is handled before the null check and
        // does not return.
        if (src == updateButton) {
            projectClient.updateTaskTree();
        }
        // Everything below acts on a selected task, so with no selection only the update button
        // has any effect.
        if (menuNode == null || menuTask == null)
            return;
        // "EditTask" comes from the Enter key binding. After the dialog closes the report tables
        // are reloaded so they reflect the edit.
        if (src == editItem || src == editButton || actionCommand.equals("EditTask")) {
            editSelectedTask();
            projectClient.loadReportTables();
            return;
        }
        // Adds a child using the first type returned by getSubTaskTypes for the current task's
        // type; nothing happens when that list is empty or the service fails. The dialog mode is 0
        // for a task and 1 otherwise, the same arguments the "task:" and "template:" commands use.
        if (src == addButton) {
            retrieveSelectedNode();
            Task currentTask = getTask(menuTask.id);
            if (currentTask == null)
                return;
            // Fetches the task again from the server instead of using the Task object held by the
            // tree node.
            Vector taskTypes = getXmlList("getSubTaskTypes", currentTask.taskType, "task_types", "type_descr");
            if (taskTypes != null && taskTypes.size() > 0) {
                OptionItem optionItem = (OptionItem)taskTypes.elementAt(0);
                String taskTypeId = (String)optionItem.getValue();
                if (currentTask.isTask()) {
                    TaskDialog taskDialog = new TaskDialog(projectClient, currentTask.id, 0, null);
                    taskDialog.setInitialTaskType(taskTypeId);
                    taskDialog.showDialog();
                }
                else {
                    TaskDialog taskDialog = new TaskDialog(projectClient, currentTask.id, 1, null);
                    taskDialog.setInitialTaskType(taskTypeId);
                    taskDialog.showDialog();
                }
            }
            return;
        }
        if (src == addTaskTemplateItem) {
            retrieveSelectedNode();
            TaskDialog taskDialog = new TaskDialog(projectClient, menuTask.id, 1, null);
            taskDialog.showDialog();
            return;
        }
        // The undo entry is the inverse service, moveTaskDown on the same id, and it is registered
        // only after the move succeeded; the move-down branch below mirrors this with moveTaskUp.
        if (src == moveUpItem || src == upButton) {
            retrieveSelectedNode();
            String id = menuTask.id;
            String response = projectClient.client.callService("moveTaskUp", id);
            if (!projectClient.responseOk(response))
                projectClient.errorLog(translate("id_err_service_failed"), response);
            else {
                projectClient.addUndoOperation(projectClient.translate("id_undo_move"), "moveTaskDown", id, null);
                projectClient.taskUpdated();
            }
            return;
        }
        if (src == moveDownItem || src == downButton) {
            retrieveSelectedNode();
            String id = menuTask.id;
            String response = projectClient.client.callService("moveTaskDown", id);
            if (!projectClient.responseOk(response))
                projectClient.errorLog(translate("id_err_service_failed"), response);
            else {
                projectClient.addUndoOperation(projectClient.translate("id_undo_move"), "moveTaskUp", id, null);
                projectClient.taskUpdated();
            }
            return;
        }
        if (src == reportButton) {
            showReport("getTaskTree", "task_tree_report.xsl");
            return;
        }
        // "CopyTask" and "PasteTask" come from the Ctrl+C and Ctrl+V bindings; paste here always
        // passes false for asReference.
        if (src == copyItem || actionCommand.equals("CopyTask")) {
            copySelectedTask();
            return;
        }
        if (src == pasteItem || actionCommand.equals("PasteTask")) {
            pasteSelectedTask(false, false);
            return;
        }
        if (src == pasteSiblingItem) {
            pasteSelectedTask(false, true);
            return;
        }
        // Moves the nodes held in copiedNodes, using the current selection as the target; the
        // sibling variant calls the sibling service instead.
        if (src == moveToItem) {
            moveSelectedTasks(false);
            return;
        }
        if (src == moveToSiblingItem) {
            moveSelectedTasks(true);
            return;
        }
        // "DeleteTask" comes from the Delete key binding; deleteSelectedTasks asks for
        // confirmation before anything is removed.
        if (src == deleteItem || src == deleteButton || actionCommand.equals("DeleteTask")) {
            deleteSelectedTasks();
            return;
        }
        // Starts a new custom report from an empty Report. The report name comes from the
        // id_custom_report.name property; a missing or blank value falls back to
        // "id_custom_report".
        if (src == taskListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                FilterDialog filterDialog = new FilterDialog(projectClient, id);
                filterDialog.setReport(new Report());
                filterDialog.showDialog();
                if (filterDialog.closedOk()) {
                    TaskList list = new TaskList(projectClient, id);
                    String reportName = projectClient.properties.getProperty("id_custom_report.name", "");
                    if ("".equals(reportName.trim()))
                        reportName = "id_custom_report";
                    projectClient.addReport(reportName, list);
                }
            }
            return;
        }
        if (src == ganttChartListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                GanttDialog dialog = new GanttDialog(projectClient);
                dialog.showDialog();
                if (dialog.closedOk()) {
                    GANTTChart list = new GANTTChart(projectClient, id, dialog.getFromDate(), dialog.getNoUnits(), dialog.getFilter());
                    projectClient.addReport("id_gantt_chart", list);
                }
            }
            return;
        }
        if (src == trackingGanttChartListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                TrackingGanttChart list = new TrackingGanttChart(projectClient, id);
                projectClient.addReport("id_tracking_gantt_chart", list);
            }
            return;
        }
        // Resource levelling runs on the server for the selected subtree. Integer dialog values
        // are turned into strings with PEUtil.int2String and passed in a fixed positional order
        // after the task id.
        if (src == levelResourcesListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                LevelResourcesDialog levelDialog = new LevelResourcesDialog(projectClient);
                levelDialog.showDialog();
                if (levelDialog.closedOk()) {
                    String response = projectClient.client.callService("levelResources", id,
                        PEUtil.int2String(levelDialog.getTimePeriod()),
                        levelDialog.getOpeningTime(),
                        PEUtil.int2String(levelDialog.getHoursInWorkday()),
                        levelDialog.getFirstPrioField(),
                        levelDialog.getFirstPrioOrder(),
                        levelDialog.getSecondPrioField(),
                        levelDialog.getSecondPrioOrder(),
                        levelDialog.getCompleteOption());
                    if (!projectClient.responseOk(response))
                        projectClient.errorLog(translate("id_err_service_failed"), response);
                }
            }
            return;
        }
        if (src == statusListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                StatusList list = new StatusList(projectClient, id);
                projectClient.addReport("id_status_list", list);
            }
            return;
        }
        // A date interval is required for the burndown report, and setAllowOneBlankDate(false)
        // stops the dialog from accepting it with one date left blank.
        if (src == burndownReportItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                DateIntervalDialog dialog = new DateIntervalDialog(projectClient);
                dialog.setAllowOneBlankDate(false);
                dialog.showDialog();
                if (dialog.closedOk()) {
                    BurndownReport list = new BurndownReport(projectClient, id, dialog.getFromDate(), dialog.getToDate());
                    projectClient.addReport("id_burndown_report", list);
                }
            }
            return;
        }
        if (src == lateTaskListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                LateTaskList list = new LateTaskList(projectClient, menuTask.id);
                projectClient.addReport("id_late_task_list", list);
            }
            return;
        }
        if (src == workloadListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                UserWorkloadDialog userWorkloadDialog = new UserWorkloadDialog(projectClient);
                userWorkloadDialog.showDialog();
                if (userWorkloadDialog.closedOk()) {
                    WorkloadList list = new WorkloadList(projectClient, id, userWorkloadDialog.getUserId(),
                                                             userWorkloadDialog.getFromDate(),
                                                             userWorkloadDialog.getNoUnits(),
                                                             userWorkloadDialog.getShowTasks());
                    projectClient.addReport("id_workload_list", list);
                }
            }
            return;
        }
        if (src == estimationSummaryListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                EstimationSummaryList list = new EstimationSummaryList(projectClient, menuTask.id);
                projectClient.addReport("id_estimation_summary_list", list);
            }
            return;
        }
        if (src == estimationHistoryItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                EstimationHistory list = new EstimationHistory(projectClient, id);
                projectClient.addReport("id_estimation_history_list", list);
            }
            return;
        }
        if (src == estimationAccuracyListItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                EstimationAccuracyDialog dialog = new EstimationAccuracyDialog(projectClient, id);
                dialog.showDialog();
                if (dialog.closedOk()) {
                    EstimationAccuracyList list = new EstimationAccuracyList(projectClient, id, dialog.getUserId());
                    projectClient.addReport("id_estimation_accuracy_list", list);
                }
            }
            return;
        }
        // Repeat, reassign and create-baseline below follow the same pattern: call the named
        // service with the selected id, log a failed response, and otherwise trigger a task
        // refresh.
        if (src == repeatItem) {
            retrieveSelectedNode();
            String id = menuTask.id;
            String response = projectClient.client.callService("repeatTask", id);
            if (!projectClient.responseOk(response))
                projectClient.errorLog(translate("id_err_service_failed"), response);
            else
                projectClient.taskUpdated();
            return;
        }
        if (src == reassignItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                ReassignDialog dialog = new ReassignDialog(projectClient, id);
                dialog.showDialog();
                if (dialog.closedOk()) {
                    String response = projectClient.client.callService("reassignTask", id, dialog.getReassignTo(),
                        dialog.getTasks(),
                        dialog.getAssignedTo());
                    if (!projectClient.responseOk(response))
                        projectClient.errorLog(translate("id_err_service_failed"), response);
                    else
                        projectClient.taskUpdated();
                }
            }
            return;
        }
        if (src == createBaselineItem) {
            retrieveSelectedNode();
            String id = menuTask.id;
            String response = projectClient.client.callService("createBaseline", id);
            if (!projectClient.responseOk(response))
                projectClient.errorLog(translate("id_err_service_failed"), response);
            else
                projectClient.taskUpdated();
            return;
        }
        if (src == activateTemplatesItem) {
            retrieveSelectedNode();
            String taskId = menuTask.id;
            activateTemplate(taskId);
            return;
        }
        if (src == taskToTemplateItem) {
            retrieveSelectedNode();
            String taskId = menuTask.id;
            taskToTemplate(taskId);
            return;
        }
        if (src == importTextItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                importTextFile(menuTask.id);
                projectClient.taskUpdated();
            }
            return;
        }
        if (src == importItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                importXml(menuTask.id);
                projectClient.taskUpdated();
            }
            return;
        }
        if (src == exportItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                exportXml(menuTask.id);
            }
            return;
        }
        if (src == searchItem || actionCommand.equals("SearchTask")) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                SearchDialog dialog = new SearchDialog(projectClient, id, this);
                dialog.showDialog();
            }
            return;
        }
        if (src == importMSProjectItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                importMSProjectXml(menuTask.id);
                projectClient.taskUpdated();
            }
            return;
        }
        if (src == startTaskItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                String response = projectClient.client.callService("startTask", id);
                if (!projectClient.responseOk(response))
                    projectClient.errorLog(translate("id_err_service_failed"), response);
                else
                    projectClient.taskUpdated();
            }
            return;
        }
        if (src == completeTaskItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                String response = projectClient.client.callService("completeTask", id);
                if (!projectClient.responseOk(response))
                    projectClient.errorLog(translate("id_err_service_failed"), response);
                else
                    projectClient.taskUpdated();
            }
            return;
        }
        if (src == resetTaskItem) {
            retrieveSelectedNode();
            if (menuNode != null) {
                String id = menuTask.id;
                String response = projectClient.client.callService("resetTask", id);
                if (!projectClient.responseOk(response))
                    projectClient.errorLog(translate("id_err_service_failed"), response);
                else
                    projectClient.taskUpdated();
            }
            return;
        }
        // Workflow actions built by createMenu. The matching index links the clicked item to its
        // KeyValue, so the task id used is the one captured when the menu was built, not the
        // current selection.
        if (transitionActionItems != null) {
            for (int i=0; i<transitionActionItems.size(); i++) {
                JMenuItem item = (JMenuItem)transitionActionItems.elementAt(i);
                if (src == item) {
                    KeyValue action = (KeyValue)transitionActionValues.elementAt(i);
                    String response = projectClient.client.callService("executeAction", action.getKey(), action.getValue());
                    if (!projectClient.responseOk(response))
                        projectClient.errorLog(translate("id_err_service_failed"), response);
                    else {
                        // On success the tree itself is refreshed through updateDialog before the
                        // rest of the client is notified, with the wait cursor shown during both
                        // calls.
                        projectClient.setWaitCursor();
                        updateDialog();
                        projectClient.taskUpdated();
                        projectClient.setNormalCursor();
                    }
                    return;
                }
            }
        }
        // process any of the custom reports
        String command = e.getActionCommand();
        // Custom report items carry "report:" followed by the report id; substring(7) strips the
        // seven characters of the prefix, so "report:42" gives "42", which is looked up in
        // reportContainer.
        if (command.startsWith("report:")) {
            retrieveSelectedNode();
            if (menuNode != null) {
                if (reportContainer != null) {
                    String id = menuTask.id;
                    FilterDialog filterDialog = new FilterDialog(projectClient, id);
                    String reportId = command.substring(7);
                    Report report = reportContainer.getReport(reportId);
                    if (report != null)
                        filterDialog.setReport(report);
                    filterDialog.showDialog();
                    if (filterDialog.closedOk()) {
                        TaskList list = new TaskList(projectClient, id);
                        projectClient.addReport(report.getName(), list);
                    }
                }
            }
            return;
        }
        retrieveSelectedNode();
        // "task:" and "template:" come from the items createMenu builds per sub task type.
        // substring(5) and substring(9) remove the prefixes, so "task:7" and "template:7" both
        // give type id "7"; a command can start with only one of these prefixes.
        if (command.startsWith("task:")) {
            String templateTaskId = command.substring(5);
            TaskDialog taskDialog = new TaskDialog(projectClient, menuTask.id, 0, null);
            taskDialog.setInitialTaskType(templateTaskId);
            taskDialog.showDialog();
        }
        if (command.startsWith("template:")) {
            String templateTaskId = command.substring(9);
            TaskDialog taskDialog = new TaskDialog(projectClient, menuTask.id, 1, null);
            taskDialog.setInitialTaskType(templateTaskId);
            taskDialog.showDialog();
        }
    }


    /**
     * Calls the activateTemplates service for the given task and refreshes on success.
     */
    public void activateTemplate(String taskId) {
        String response = projectClient.client.callService("activateTemplates", taskId);
        if (!projectClient.responseOk(response))
            projectClient.errorLog(translate("id_err_service_failed"), response);
        else
            projectClient.taskUpdated();
    }


    /**
     * Calls the taskToTemplate service for the given task and refreshes on success; the menu item
     * is enabled only for task and folder objects.
     */
    public void taskToTemplate(String taskId) {
        String response = projectClient.client.callService("taskToTemplate", taskId);
        if (!projectClient.responseOk(response))
            projectClient.errorLog(translate("id_err_service_failed"), response);
        else
            projectClient.taskUpdated();
    }


    /**
     * Builds an HTML report: the server returns XML for the selected subtree, an XSL stylesheet
     * turns it into reports/TaskTree.htm under the data root, and that file is opened in the
     * configured browser.
     */
    protected void showReport(String serverCommand, String stylesheet) {
        HTTPRequest request = new HTTPRequest();
        request.setCommand(serverCommand);
        // With no selection the report starts from id "0".
        String rootTaskId = "0";
        retrieveSelectedNode();
        if (menuNode != null)
            rootTaskId = menuTask.id;
        request.setParameter("param1", rootTaskId);
        // Unlike the other calls here, this one goes through callOnOffLineService with an
        // HTTPRequest whose single parameter is param1.
        String response = projectClient.client.callOnOffLineService(request);
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return;
        }
        try {
            String filename = PEUtil.getDataRootPath() + "reports/TaskTree.htm";
            File file = new File(filename);
            String fullPath = file.getCanonicalPath();
            FileOutputStream output = new FileOutputStream(file, false);
            // The response is wrapped in one response element behind a UTF-8 declaration, so the
            // stylesheet always receives a single-rooted document; the bytes are encoded as UTF-8
            // to match that declaration.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<response>" + response + "</response>";
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                TransformerFactory tFactory = TransformerFactory.newInstance();
                // Stylesheets are read from the stylesheets folder under the data root; a
                // transform failure is logged, the output is closed and the browser is not
                // launched.
                Transformer transformer = tFactory.newTransformer(
                    new StreamSource(PEUtil.getDataRootPath() + "stylesheets/" + stylesheet));
                transformer.transform(new StreamSource(input),
                                      new StreamResult(output));
            }
            catch (Exception e) {
                projectClient.errorLog("Failed to transform xml: " + e.getMessage());
                output.close();
                return;
            }
            output.close();
            // The browser path and the report path are each quoted so that spaces in either
            // survive the command line.
            Runtime runtime = Runtime.getRuntime();
            String commandString = "\"" + projectClient.defaultWebBrowser + "\" \"" + fullPath + "\"";
            runtime.exec(commandString);
        }
        catch (Exception e) {
            projectClient.errorLog("Failed to show report: " + e.getMessage());
        }
    }


    /**
     * Opens a server page in the configured browser.
     */
    protected void executeWeb(String command) {
        String url = "";
        Runtime runtime = Runtime.getRuntime();
        try {
            if (projectClient.client.getSecurityMode() == 0)
                url += "http://";
            else
                url += "https://";
            url += projectClient.client.getServerAddress();
            url += ":";
            url += projectClient.client.getServerPort();
            url += "/";
            url += command;

            // The URL is built from the client's server address, port and the given command.
            // Launch failures are logged.
            runtime.exec(projectClient.defaultWebBrowser + " " + "\"" + url + "\"");
        }
        catch (Exception e) {
            projectClient.errorLog("Failed to open web page: " + e.getMessage());
        }
    }

    /**
     * Moves each node in copiedNodes under or next to the lead selected node. moveTask registers
     * one undo entry per successful move, and a single refresh follows the whole batch.
     */
    private void moveSelectedTasks(boolean asSibling) {
        retrieveSelectedNode();
        TreePath[] selPaths = taskTree.getSelectionPaths();
        if (selPaths.length == 0)
            return; // nothing selected
        if (menuNode == null)
            return;
        retrieveSelectedNode();
        // The clipboard is read but not cleared, so the same nodes can be moved again.
        for (int i=0; i<copiedNodes.size(); i++) {
            DefaultMutableTreeNode copyNode = (DefaultMutableTreeNode)copiedNodes.elementAt(i);
            if (copyNode != null && menuNode != null) {
                moveTask(copyNode, menuNode, asSibling);
            }
        }
        projectClient.taskUpdated();
    }


    /**
     * Deletes every selected node after one confirmation for the whole batch, showing the wait
     * cursor while the service calls run.
     */
    private void deleteSelectedTasks() {
        retrieveSelectedNode();
        TreePath[] selPaths = taskTree.getSelectionPaths();
        if (selPaths.length == 0)
            return; // nothing selected
        if (menuNode == null)
            return;
        // Cancelling the confirmation dialog returns before any service call is made.
        MessageDialog messageDialog = new MessageDialog(projectClient, projectClient, true, true, true);
        messageDialog.setTitle(translate("id_delete"));
        messageDialog.setInformationMessage(translate("id_sure_delete"));
        messageDialog.showDialog();
        if (!messageDialog.getResponse())
            return;
        projectClient.setWaitCursor();
        // Every selected path is deleted, not only the lead node.
        for (int i=0; i<selPaths.length; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPaths[i].getLastPathComponent();
            if (node != null) {
                deleteNode(node);
            }
        }
        projectClient.setNormalCursor();
        // The selection fields are cleared because the nodes they point at were just deleted; the
        // refresh that follows rebuilds the tree.
        menuNode = null;
        menuTask = null;
        projectClient.taskUpdated();
        return;
    }


    /**
     * Opens the TaskDialog for the lead selected task with the -1 argument, as a double click
     * does.
     */
    private void editSelectedTask() {
        retrieveSelectedNode();
        TaskDialog taskDialog = new TaskDialog(projectClient, menuTask.id, -1, null);
        taskDialog.showDialog();
    }


    /**
     * Records the selected nodes locally; nothing is sent to the server until paste or move. Each
     * copy replaces the previous clipboard entirely.
     */
    private void copySelectedTask() {
        retrieveSelectedNode();
        TreePath[] selPaths = taskTree.getSelectionPaths();
        if (selPaths.length == 0) {
            selPaths = null;
            return; // nothing selected
        }
        copiedNodes = new Vector();
        for (int i=0; i<selPaths.length; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selPaths[i].getLastPathComponent();
            if (node != null) {
                copiedNodes.addElement(node);
            }
        }
    }


    /**
     * Copies each clipboard node under or next to the lead selected node; copyTask registers an
     * undo entry per successful copy, and one refresh follows the whole batch.
     */
    private void pasteSelectedTask(boolean asReference, boolean asSibling) {
        retrieveSelectedNode();
        if (copiedNodes == null)
            return; // nothing copied yet
        for (int i=0; i<copiedNodes.size(); i++) {
            DefaultMutableTreeNode copyNode = (DefaultMutableTreeNode)copiedNodes.elementAt(i);
            if (copyNode != null && menuNode != null) {
                copyTask(copyNode, menuNode, asReference, asSibling);
            }
        }
        projectClient.taskUpdated();
    }


    /**
     * Lays out the toolbar above the tree panel, both on a white background.
     */
    private void createGUI() {
        setLayout(new BorderLayout());
        Color bg = Color.white;
        JToolBar toolBar = createToolBar(bg);
        JPanel taskTreePanel = createTaskTreePanel(bg);
        add(toolBar, BorderLayout.NORTH);
        add(taskTreePanel, BorderLayout.CENTER);
    }


    /**
     * Builds the tree, wires its mouse, selection and keyboard handling, chooses the renderer and
     * loads the first tree from the server. Any exception is logged and the panel is returned
     * anyway.
     */
    private JPanel createTaskTreePanel(Color bg) {
        JPanel taskTreePanel = new JPanel(new BorderLayout());
        try {
            // create root node
            rootTask = new Task();
            // The root holds an empty Task and is never shown; the server's tree is merged under
            // it by updateTaskTree.
            rootNode = new DefaultMutableTreeNode(rootTask);

            taskTree = new DnDJTree(rootNode, projectClient);
            taskTree.setShowsRootHandles(false);

            JScrollPane taskTreeScrollPane = new JScrollPane(taskTree);
            taskTreePanel.add(taskTreeScrollPane, BorderLayout.CENTER);
            taskTreeScrollPane.setSize(1, 2);

            taskTree.addMouseListener(this); // for receiving mouse events
            // A toggle click count of 0 keeps double clicks free for opening the task dialog.
            taskTree.setToggleClickCount(0); // disable expand / collapse with mouseclick
            taskTree.setRootVisible(false);
            taskTree.addTreeSelectionListener(this);

            // add keyboard actions
            KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true);
            KeyStroke edit = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
            KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, true);
            KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK, true);
            KeyStroke find = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK, true);
            // Each binding calls actionPerformed with a command string and fires only while the
            // tree has focus. Delete, Ctrl+C, Ctrl+V and Ctrl+F fire on key release (true), and
            // Enter fires on key press (false).
            taskTree.registerKeyboardAction(this, "DeleteTask", delete, JComponent.WHEN_FOCUSED);
            taskTree.registerKeyboardAction(this, "EditTask", edit, JComponent.WHEN_FOCUSED);
            taskTree.registerKeyboardAction(this, "CopyTask", copy, JComponent.WHEN_FOCUSED);
            taskTree.registerKeyboardAction(this, "PasteTask", paste, JComponent.WHEN_FOCUSED);
            taskTree.registerKeyboardAction(this, "SearchTask", find, JComponent.WHEN_FOCUSED);

            // get icon properties
            if (projectClient.client.isOnLine()) {
                // Online, the renderer is built from the server's icon properties; offline or on a
                // failed response it uses the local file read in the constructor.
                String response = projectClient.client.callService("getIconProperties");
                if (!projectClient.responseOk(response))
                    renderer = new TaskTreeCellRenderer(iconProperties);
                else
                    renderer = new TaskTreeCellRenderer(response);
            }
            else
                renderer = new TaskTreeCellRenderer(iconProperties);
            taskTree.setCellRenderer(renderer);

            // Must follow setCellRenderer, because updateTaskTree passes the change-flag date to
            // the renderer.
            updateTaskTree();
            // The hidden root was a leaf when the tree was built, so it is opened first. Row 0 is
            // then the first visible row, the server's top task.
            taskTree.expandPath(new TreePath(rootNode));
            taskTree.expandRow(0);

        }
        catch (Exception e) {
            projectClient.errorLog("Exception=" + e.getMessage());
            e.printStackTrace();
        }
        return taskTreePanel;
    }


    /**
     * Buttons are added in creation order; each one sends its events to this panel's
     * actionPerformed.
     */
    private JToolBar createToolBar(Color bg) {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        updateButton = createButton(this, "id_update", "icons/update_small.png", bg);
        addButton = createButton(this, "id_add_child_task", "icons/new_small.png", bg);
        editButton = createButton(this, "id_edit_task", "icons/edit_small.png", bg);
        upButton = createButton(this, "id_move_up", "icons/up_small.png", bg);
        downButton = createButton(this, "id_move_down", "icons/down_small.png", bg);
        reportButton = createButton(this, "id_print_report", "icons/print_small.png", bg);
        deleteButton = createButton(this, "id_delete", "icons/delete_small.png", bg);
        toolBar.add(updateButton);
        toolBar.add(addButton);
        toolBar.add(editButton);
        toolBar.add(upButton);
        toolBar.add(downButton);
        toolBar.add(reportButton);
        toolBar.add(deleteButton);
        return toolBar;
    }


    /**
     * Builds an icon-only button with a translated tooltip and no painted border. The parent is
     * cast to ActionListener, so it must implement that interface; every caller passes this panel.
     */
    private JButton createButton(Container parent, String label, String iconFilename, Color bg) {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(translate(label));
        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
        button.setBorder(empty);
        button.addActionListener((ActionListener)parent);
        return button;
    }


    /**
     * Rebuilds the popup for the lead selected task. The edit item and the template submenu are
     * always built; the rest is added only when the tree exists, a node is selected and getTask
     * succeeds, otherwise the popup holds just the edit item. Each call makes several service
     * calls: getTask, getSubTaskTypes, getActions and getReports.
     */
    public void createMenu() {
        popup = new JPopupMenu("Task");

        editItem = new JMenuItem(translate("id_edit_task"), new ImageIcon("icons/edit_small.png"));
        editItem.addActionListener(this);
        popup.add(editItem);

        addNewMenu = new JMenu(translate("id_add_child_task"));
        addNewTemplateMenu = new JMenu(translate("id_new_template"));
        addTaskTemplateItem = new JMenuItem(translate("id_new_template"));
        addTaskTemplateItem.addActionListener(this);
        addNewTemplateMenu.add(addTaskTemplateItem);
        if (taskTree == null)
            return;
        retrieveSelectedNode();
        if (menuNode == null)
            return;
        String id = menuTask.id;
        Task currentTask = getTask(id);
        if (currentTask == null)
            return;
        // For each sub task type, the task menu gets an item with command "task:" plus the type id
        // and the template menu gets one with "template:" plus that id, both labelled with the
        // type description.
        Vector taskTypes = getXmlList("getSubTaskTypes", currentTask.taskType, "task_types", "type_descr");
        if (taskTypes != null) {
            for (int i=0; i<taskTypes.size(); i++) {
                OptionItem optionItem = (OptionItem)taskTypes.elementAt(i);
                JMenuItem taskItem = new JMenuItem(optionItem.getVisibleText());
                taskItem.setActionCommand("task:"+(String)optionItem.getValue());
                taskItem.addActionListener(this);
                JMenuItem templateItem = new JMenuItem(optionItem.getVisibleText());
                templateItem.setActionCommand("template:"+(String)optionItem.getValue());
                templateItem.addActionListener(this);
                addNewMenu.add(taskItem);
                addNewTemplateMenu.add(templateItem);
                // A separator follows the first type only when there are more; for types A, B and
                // C the menus read A, separator, B, C.
                if (i==0 && taskTypes.size()>1) {
                    addNewMenu.add(new JSeparator());
                    addNewTemplateMenu.add(new JSeparator());
                }
            }
        }
        if (taskTypes != null && taskTypes.size() > 0)
            popup.add(addNewMenu);

        actionMenu = new JMenu(translate("id_action_menu"));
        popup.add(actionMenu);

        // getActions returns a comma-separated list of action names for the task; each name gets a
        // translated item and a KeyValue pairing the task id with the untranslated name.
        String actions = projectClient.client.callService("getActions", currentTask.id);
        if (projectClient.responseOk(actions)) {
            transitionActionItems = new Vector();
            transitionActionValues = new Vector();
            Vector actionsVector = PEUtil.splitString(actions, ',');
            for (int i=0; i<actionsVector.size(); i++) {
                String action = (String)actionsVector.elementAt(i);
                JMenuItem actionItem = new JMenuItem(translate(action));
                actionItem.addActionListener(this);
                actionMenu.add(actionItem);
                transitionActionItems.add(actionItem);
                transitionActionValues.add(new KeyValue(currentTask.id, action));
            }
        }
        else
            projectClient.errorLog(translate("id_err_service_failed"), actions);

        copyItem = new JMenuItem(translate("id_copy"), new ImageIcon("icons/copy_small.png"));
        copyItem.addActionListener(this);
        popup.add(copyItem);

        pasteItem = new JMenuItem(translate("id_paste"), new ImageIcon("icons/paste_small.png"));
        pasteItem.addActionListener(this);
        popup.add(pasteItem);

        pasteSiblingItem = new JMenuItem(translate("id_paste_as_sibling"));
        pasteSiblingItem.addActionListener(this);
        popup.add(pasteSiblingItem);

        moveToItem = new JMenuItem(translate("id_move_to"), new ImageIcon("icons/move_small.png"));
        moveToItem.addActionListener(this);
        popup.add(moveToItem);

        moveToSiblingItem = new JMenuItem(translate("id_move_to_sibling"));
        moveToSiblingItem.addActionListener(this);
        popup.add(moveToSiblingItem);

        moveUpItem = new JMenuItem(translate("id_move_up"), new ImageIcon("icons/up_small.png"));
        moveUpItem.addActionListener(this);
        popup.add(moveUpItem);

        moveDownItem = new JMenuItem(translate("id_move_down"), new ImageIcon("icons/down_small.png"));
        moveDownItem.addActionListener(this);
        popup.add(moveDownItem);

        deleteItem = new JMenuItem(translate("id_delete"), new ImageIcon("icons/delete_small.png"));
        deleteItem.addActionListener(this);
        popup.add(deleteItem);

        repeatItem = new JMenuItem(translate("id_repeat_task"), new ImageIcon("icons/repeat_small.png"));
        repeatItem.addActionListener(this);
        popup.add(repeatItem);

        searchItem = new JMenuItem(translate("id_detailed_search"), new ImageIcon("icons/search_small.png"));
        searchItem.addActionListener(this);
        popup.add(searchItem);

        reassignItem = new JMenuItem(translate("id_reassign_task"), new ImageIcon("icons/role_small.png"));
        reassignItem.addActionListener(this);
        popup.add(reassignItem);

        levelResourcesListItem = new JMenuItem(translate("id_level_resources"), new ImageIcon("icons/calc_small.png"));
        levelResourcesListItem.addActionListener(this);
        popup.add(levelResourcesListItem);

        createBaselineItem = new JMenuItem(translate("id_create_baseline"), new ImageIcon("icons/baseline_small.png"));
        createBaselineItem.addActionListener(this);
        popup.add(createBaselineItem);

        popup.add(new JSeparator());

        reportMenu = new JMenu(translate("id_report_menu"));
        JMenu planningMenu = new JMenu(translate("id_planning_menu"));
        JMenu statusMenu = new JMenu(translate("id_status_menu"));
        JMenu estimationMenu = new JMenu(translate("id_estimation_menu"));
        JMenu customMenu = new JMenu(translate("id_custom_menu"));
        reportMenu.add(planningMenu);
        reportMenu.add(statusMenu);
        reportMenu.add(estimationMenu);
        reportMenu.add(customMenu);

        ganttChartListItem = new JMenuItem(translate("id_gantt_chart"));
        ganttChartListItem.addActionListener(this);
        planningMenu.add(ganttChartListItem);

        trackingGanttChartListItem = new JMenuItem(translate("id_tracking_gantt_chart"));
        trackingGanttChartListItem.addActionListener(this);
        planningMenu.add(trackingGanttChartListItem);

        workloadListItem = new JMenuItem(translate("id_workload_list"));
        workloadListItem.addActionListener(this);
        planningMenu.add(workloadListItem);

        statusListItem = new JMenuItem(translate("id_status_list"));
        statusListItem.addActionListener(this);
        statusMenu.add(statusListItem);

        lateTaskListItem = new JMenuItem(translate("id_late_task_list"));
        lateTaskListItem.addActionListener(this);
        statusMenu.add(lateTaskListItem);

        burndownReportItem = new JMenuItem(translate("id_burndown_report"));
        burndownReportItem.addActionListener(this);
        statusMenu.add(burndownReportItem);

        estimationSummaryListItem = new JMenuItem(translate("id_estimation_summary_list"));
        estimationSummaryListItem.addActionListener(this);
        estimationMenu.add(estimationSummaryListItem);

        estimationHistoryItem = new JMenuItem(translate("id_estimation_history_list"));
        estimationHistoryItem.addActionListener(this);
        estimationMenu.add(estimationHistoryItem);

        estimationAccuracyListItem = new JMenuItem(translate("id_estimation_accuracy_list"));
        estimationAccuracyListItem.addActionListener(this);
        estimationMenu.add(estimationAccuracyListItem);

        // The first custom entry starts a new report; the angle brackets around its label set it
        // apart from saved reports listed after it.
        taskListItem = new JMenuItem("<"+translate("id_new_custom_report")+">");
        taskListItem.addActionListener(this);
        customMenu.add(taskListItem);
        // now fill submenu with custom reports
        reportContainer = getReports();
        // Each saved report becomes an item whose command is "report:" followed by its id; when
        // getReports fails, only the new-report entry is listed.
        if (reportContainer != null) {
            Vector reports = reportContainer.getReports();
            for (int i=0; i<reports.size(); i++) {
                Report report = (Report)reports.elementAt(i);
                JMenuItem reportItem = new JMenuItem(report.getName());
                reportItem.setActionCommand("report:"+report.getId());
                reportItem.addActionListener(this);
                customMenu.add(reportItem);
            }
        }
        popup.add(reportMenu);

        importMenu = new JMenu(translate("id_import_menu"));

        importTextItem = new JMenuItem(translate("id_import_from_text"));
        importTextItem.addActionListener(this);
        importMenu.add(importTextItem);

        importItem = new JMenuItem(translate("id_import_xml"));
        importItem.addActionListener(this);
        importMenu.add(importItem);

        exportItem = new JMenuItem(translate("id_export_xml"));
        exportItem.addActionListener(this);
        importMenu.add(exportItem);

        importMSProjectItem = new JMenuItem(translate("id_import_ms_project_xml"));
        importMSProjectItem.addActionListener(this);
        importMenu.add(importMSProjectItem);

        popup.add(importMenu);
        popup.add(new JSeparator());
        popup.add(addNewTemplateMenu);
        activateTemplatesItem = new JMenuItem(translate("id_activate_templates"));
        activateTemplatesItem.addActionListener(this);
        popup.add(activateTemplatesItem);

        taskToTemplateItem = new JMenuItem(translate("id_task_to_template"));
        taskToTemplateItem.addActionListener(this);
        popup.add(taskToTemplateItem);
    }


    /**
     * Fetches the complete tree with getTaskTree and merges it into the existing nodes, then
     * restores the previous selection by id. Returns false only when the service fails.
     */
    public boolean updateTaskTree() {
        String response = projectClient.client.callService("getTaskTree");
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return false;
        }
        // The parsed server tree is placed as the only child of a fresh empty Task so that its top
        // task lines up with rootNode's first child during the merge.
        Task treeTask = new Task(response, false);
        rootTask = new Task();
        rootTask.addChild(treeTask);
        String changeFlagDate = projectClient.getChangeFlagDate();
        renderer.setChangeFlagDate(changeFlagDate);
        // updateUI is called only when the merge reports a change, so an unchanged tree is not
        // repainted.
        if (updateTaskTreeRec(rootNode, rootTask))
            taskTree.updateUI();
        // The lead selection is looked up again by id because the merge may have replaced the
        // selected node; expandTreeNode then reselects it and opens its ancestors.
        retrieveSelectedNode();
        if (menuTask != null) {
            expandTreeNode(menuTask.id);
        }
        return true;
    }


    /**
     * Update the subtree by comparing the old tree with the new tree.
     * Only the nodes where a change occurred are updated.
     *
     * @param    parentNode            DefaultMutableTreeNode 
     * @param    newTask               Task    
     * @return   true if any node was changed
     */
    private boolean updateTaskTreeRec(DefaultMutableTreeNode parentNode, Task newTask) {
        // Merges newTask's children into parentNode's children position by position. A child with
        // the same id at the same index keeps its node and Task, which is updated in place. A
        // child with a different id is replaced by a fresh subtree, extra new children are
        // appended, and surplus old children are removed from the end. Example: old A,B,C and new
        // A,C keeps A, replaces B with a new C subtree, then removes the old C at the end, so one
        // removal in the middle rebuilds every later sibling.
        boolean updated = false;
        DefaultMutableTreeNode childNode;
        DefaultMutableTreeNode newNode;
        Task newChildTask;
        Task oldTask;
        int nrChildrenToParent = parentNode.getChildCount();

        // newTask's children are indexed against the node's original child count; the count stays
        // valid because replacements keep the number of children.
        for (int i=0; i<newTask.getChildren().size(); i++) {
            newChildTask = newTask.getChildAt(i);
            if (i < nrChildrenToParent) {  // there is an old child
                childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
                oldTask = (Task)childNode.getUserObject();
                if (newChildTask.id.equals(oldTask.id)) {
                    // test the subnodes recursively
                    if (updateTaskTreeRec(childNode, newChildTask))
                        updated = true;
                    // check if attributes of node itself changed
                    if (!oldTask.title.equals(newChildTask.title) ||
                        oldTask.serial != newChildTask.serial ||
                        oldTask.status != newChildTask.status ||
                        oldTask.objectType != newChildTask.objectType ||
                        !oldTask.deliveredTo.equals(newChildTask.deliveredTo) ||
                        !oldTask.taskType.equals(newChildTask.taskType) ||
                        !oldTask.updatedDate.equals(newChildTask.updatedDate)) {
                        // Only these listed fields are compared; when any differs the new values
                        // are copied into the existing Task, so references to this node and Task
                        // stay valid.
                        updated = true;
                        oldTask.setAttributes(newChildTask);
                    }
                }
                else {
                    // insert a new node
                    newNode = new DefaultMutableTreeNode(newChildTask);
                    // remove the old node
                    childNode.removeFromParent();
                    // insert the new node
                    parentNode.insert(newNode, i);
                    // update the entire subtree recursively
                    updateTaskTreeRec(newNode, newChildTask);
                    updated = true;
                }
            }
            else {
                // A child beyond the old count is appended and its whole subtree built
                // recursively.
                newNode = new DefaultMutableTreeNode(newChildTask);
                parentNode.add(newNode);
                updateTaskTreeRec(newNode, newChildTask);
                updated = true;
            }
        }
        // check if old node has more children and remove them
        int removeCount = parentNode.getChildCount() - newTask.getChildren().size();
        // After the loop the node has at least as many children as newTask, so the difference is
        // the number of stale trailing nodes to drop from the end.
        if (removeCount > 0) {
            for (int i=0; i<removeCount; i++) {
                childNode = (DefaultMutableTreeNode)parentNode.getLastChild();
                childNode.removeFromParent();
                updated = true;
            }
            return updated;
        }
        return updated;
    }


    /**
     * Resolves both nodes to their Task ids and delegates to the id-based copy.
     */
    private String copyTask(DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode, boolean asReference, boolean asSibling) {
        Task fromTask = (Task)fromNode.getUserObject();
        Task toTask = (Task)toNode.getUserObject();
        return copyTask(fromTask.id, toTask.id, asReference, asSibling);
    }


    /**
     * Copies into the target with copyTask, or next to it with copyTaskToSibling. Returns the
     * service response on success and null after logging a failure.
     */
    private String copyTask(String fromTaskId, String toTaskId, boolean asReference, boolean asSibling) {
        String response;
        if (asSibling)
            response = projectClient.client.callService("copyTaskToSibling", fromTaskId, toTaskId);
        else
            response = projectClient.client.callService("copyTask", fromTaskId, toTaskId);
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return null;
        }
        // The success response is registered as the argument of a deleteTask undo operation.
        projectClient.addUndoOperation(projectClient.translate("id_undo_paste"), "deleteTask", response, null);
        return response;
    }


    /**
     * Captures the moved node's current next sibling and parent before the move, so an undo entry
     * can later return it to this position.
     */
    private boolean moveTask(DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode, boolean asSibling) {
        Task fromTask = (Task)fromNode.getUserObject();
        Task toTask = (Task)toNode.getUserObject();
        // check for undo operation
        Task parentTask = null;
        Task siblingTask = null;
        // The next sibling is null when the node is the last child of its parent.
        DefaultMutableTreeNode siblingNode = fromNode.getNextSibling();
        if (siblingNode != null)
            siblingTask = (Task)siblingNode.getUserObject();
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)fromNode.getParent();
        if (parentNode != null)
            parentTask = (Task)parentNode.getUserObject();
        return moveTask(fromTask.id, toTask.id, parentTask, siblingTask, asSibling);
    }


    /**
     * Moves the task into the target with moveTask, or next to it with moveTaskToSibling, and
     * returns false after logging a failed response.
     */
    private boolean moveTask(String fromTaskId, String toTaskId, Task parentTask, Task siblingTask, boolean asSibling) {
        String response;
        if (asSibling)
            response = projectClient.client.callService("moveTaskToSibling", fromTaskId, toTaskId);
        else
            response = projectClient.client.callService("moveTask", fromTaskId, toTaskId);
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return false;
        }
        // The undo entry prefers the former next sibling with moveTaskToSibling; for a former last
        // child it uses moveTask with the former parent. With neither, no undo is registered.
        if (siblingTask != null)
            projectClient.addUndoOperation(projectClient.translate("id_undo_move"), "moveTaskToSibling", fromTaskId, siblingTask.id);
        else if (parentTask != null)
            projectClient.addUndoOperation(projectClient.translate("id_undo_move"), "moveTask", fromTaskId, parentTask.id);
        return true;
    }


    /**
     * Asks the server to delete the node's task. A node without a parent makes no call, and the
     * local tree is not changed here; the nodes change on the next refresh.
     */
    private void deleteNode(DefaultMutableTreeNode node) {
        if (node == null)
            return;
        Task task = (Task)node.getUserObject();
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
        // Only a node with a parent can be deleted, so the hidden root's empty Task is never sent.
        if (parentNode != null) {
            String response = projectClient.client.callService("deleteTask", task.id);
            if (!projectClient.responseOk(response)) {
                projectClient.errorLog(translate("id_err_service_failed"), response);
                return;
            }
        }
    }


    private String translate(String id) {
        return projectClient.translate(id);
    }


    /**
     * Selects the node whose task id matches, searching from the root by id only.
     */
    public void expandTreeNode(String taskId) {
        expandTreeNode(taskId, false, rootNode);
    }


    /**
     * Searches depth-first from startNode, or from the root when startNode is null, and makes the
     * match the selection. setSelectionPath opens the collapsed ancestors and fires valueChanged.
     * When nothing matches, menuNode becomes null and the tree selection is left as it was.
     */
    public void expandTreeNode(String taskId, boolean searchTitle, DefaultMutableTreeNode startNode) {
        if (startNode == null)
            menuNode = searchTaskTreeRec(rootNode, taskId, searchTitle);
        else
            menuNode = searchTaskTreeRec(startNode, taskId, searchTitle);
        if (menuNode != null) {
            menuTask = (Task)menuNode.getUserObject();
            TreeNode[] nodePath = menuNode.getPath();
            TreePath treePath = new TreePath(nodePath);
            // Changing the selection here also calls valueChanged, which reports the task to
            // projectClient.taskSelected.
            taskTree.setSelectionPath(treePath);
            taskTree.updateUI();
        }
    }


    /**
     * Pre-order depth-first search that returns the first node whose task id equals taskId or,
     * when searchTitle is true, whose title contains taskId according to PEUtil.isSubstring.
     * Returns null when no node in the subtree matches.
     */
    private DefaultMutableTreeNode searchTaskTreeRec(DefaultMutableTreeNode parentNode, String taskId, boolean searchTitle) {
        DefaultMutableTreeNode childNode;
        DefaultMutableTreeNode found;
        // The node itself is tested before its children, so a matching ancestor is found before
        // any matching descendant.
        Task thisTask = (Task)parentNode.getUserObject();

        // check current node for id
        if (thisTask.id.equals(taskId))
            return parentNode;

        // check node for title
        if (searchTitle && PEUtil.isSubstring(thisTask.title, taskId))
            return parentNode;

        // no match, test node recursively
        int nrChildrenToParent = parentNode.getChildCount();
        // Children are searched in display order and the search stops at the first subtree that
        // yields a match.
        for (int i=0; i<nrChildrenToParent; i++) {
            childNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
            found = searchTaskTreeRec(childNode, taskId, searchTitle);
            if (found != null)
                return found;
        }
        return null;
    }


    /**
     * Import an XML file into the database.
     *
     */
    private boolean importXml(String parentId) {
        // Lets the user pick an XML file, reads it as UTF-8 text and sends it unchanged to the
        // insertTask service under parentId. Returns false on cancel or read failure; a failed
        // read is logged with "-2".
        JFileChooser fileChooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("xml");
        filter.setDescription("XML");
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (lastPath != null)
            fileChooser.setCurrentDirectory(new File(lastPath));
        if (fileChooser.showOpenDialog(projectClient) != JFileChooser.APPROVE_OPTION)
            return false;
        // The chooser's folder is remembered in the shared static lastPath even if the later steps
        // fail.
        lastPath = fileChooser.getCurrentDirectory().getAbsolutePath();
        File file = fileChooser.getSelectedFile();
        String filename = file.getPath();
        if (filename == null)
            return false;
        // read the xml file
        String taskXml = getFile(filename);
        if (taskXml == null) {
            projectClient.errorLog(translate("id_err_service_failed"), "-2");
            return false;
        }
        // On success this method refreshes the tasks itself, and actionPerformed calls taskUpdated
        // again after it returns.
        String response = projectClient.client.callService("insertTask", parentId, taskXml);
        if (!projectClient.responseOk(response))
            projectClient.errorLog(translate("id_err_service_failed"), response);
        else
            projectClient.taskUpdated();
        return true;
    }


    /**
     * Method of KeyListener.
     * This event method is fired when in the tree a key is *typed*.
     *
     * @param e KeyEvent
     */
    public void keyTyped(KeyEvent e) { }

    /**
     * Method of KeyListener.
     * This event method is fired when in the tree a key is *pressed*.
     *
     * @param e KeyEvent
     */
    public void keyPressed(KeyEvent e) { }

    /**
     * Method of KeyListener.
     * This event method is fired when in the tree a key is *released*.
     *
     * @param e KeyEvent
     */
    public void keyReleased(KeyEvent e) { }


    /**
     * Syncs menuNode and menuTask with the tree. With a multi-selection the lead (most recently
     * selected) path's node is used, so single-task actions apply to that node only.
     */
    private void retrieveSelectedNode() {
        if (taskTree.isSelectionEmpty()) {
            menuNode = null;
            menuTask = null;
            return;
        }
        // An empty selection has already cleared both fields above; here a null component returns
        // early and leaves menuTask as it was.
        menuNode = (DefaultMutableTreeNode)taskTree.getLastSelectedPathComponent();
        if (menuNode == null)
            return;
        menuTask = (Task)menuNode.getUserObject();
    }


    /**
     * Public access to the lead selected node, read fresh from the tree on each call.
     */
    public DefaultMutableTreeNode getSelectedNode() {
        retrieveSelectedNode();
        return menuNode;
    }


    /**
     * Activate/deactivate the menu items in the popup menu
     * depending on selections in the taskTree.
     *
     */
    private void enableMenuItems() {
        // Called only from the popup runnable, after createMenu has made the current item
        // instances.
        switch (taskTree.getSelectionCount()) {
            case 0:  // no selection
                     deactivateAllItems();
                     break;
            case 1:  // a single selection
                     activateSingleSelectItems();
                     break;
            default : // multiple selection
                     activateMultiSelectItems();
        }
    }


    /**
     * Paste and move need both a clipboard and a target node. Converting to a template is offered
     * only for objects of task or folder type.
     */
    private void activateSingleSelectItems() {
        editItem.setEnabled(true);
        addNewMenu.setEnabled(true);
        addNewTemplateMenu.setEnabled(true);
        moveUpItem.setEnabled(true);
        moveDownItem.setEnabled(true);
        copyItem.setEnabled(true);
        pasteItem.setEnabled(copiedNodes != null && menuNode != null);
        pasteSiblingItem.setEnabled(copiedNodes != null && menuNode != null);
        moveToItem.setEnabled(copiedNodes != null && menuNode != null);
        moveToSiblingItem.setEnabled(copiedNodes != null && menuNode != null);
        deleteItem.setEnabled(true);
        repeatItem.setEnabled(true);
        reassignItem.setEnabled(true);
        levelResourcesListItem.setEnabled(true);
        createBaselineItem.setEnabled(true);
        activateTemplatesItem.setEnabled(true);
        taskToTemplateItem.setEnabled(menuTask != null && (menuTask.objectType==Task.OBJECT_TYPE_TASK || menuTask.objectType==Task.OBJECT_TYPE_FOLDER));
        searchItem.setEnabled(true);
        reportMenu.setEnabled(true);
        importMenu.setEnabled(true);
    }


    /**
     * With several nodes selected, only copy and delete stay enabled, because both act on every
     * selected path.
     */
    private void activateMultiSelectItems() {
        editItem.setEnabled(false);
        addNewMenu.setEnabled(false);
        addNewTemplateMenu.setEnabled(false);
        moveUpItem.setEnabled(false);
        moveDownItem.setEnabled(false);
        copyItem.setEnabled(true);
        pasteItem.setEnabled(false);
        pasteSiblingItem.setEnabled(false);
        moveToItem.setEnabled(false);
        moveToSiblingItem.setEnabled(false);
        deleteItem.setEnabled(true);
        repeatItem.setEnabled(false);
        reassignItem.setEnabled(false);
        activateTemplatesItem.setEnabled(false);
        taskToTemplateItem.setEnabled(false);
        searchItem.setEnabled(false);
        reportMenu.setEnabled(false);
        importMenu.setEnabled(false);
        levelResourcesListItem.setEnabled(false);
        createBaselineItem.setEnabled(false);
    }


    /**
     * With nothing selected every item created by createMenu is disabled.
     */
    private void deactivateAllItems() {
        editItem.setEnabled(false);
        addNewMenu.setEnabled(false);
        addNewTemplateMenu.setEnabled(false);
        moveUpItem.setEnabled(false);
        moveDownItem.setEnabled(false);
        copyItem.setEnabled(false);
        pasteItem.setEnabled(false);
        pasteSiblingItem.setEnabled(false);
        moveToItem.setEnabled(false);
        moveToSiblingItem.setEnabled(false);
        deleteItem.setEnabled(false);
        repeatItem.setEnabled(false);
        reassignItem.setEnabled(false);
        levelResourcesListItem.setEnabled(false);
        createBaselineItem.setEnabled(false);
        activateTemplatesItem.setEnabled(false);
        taskToTemplateItem.setEnabled(false);
        searchItem.setEnabled(false);
        reportMenu.setEnabled(false);
        importMenu.setEnabled(false);
    }


    /**
     * Import an XML file into the database containing tasks of an
     * XML projects report in MS Project format.
     *
     */
    private boolean importMSProjectXml(String parentId) {
        // Same file selection and reading as importXml, but the content is hex-encoded with
        // PEUtil.string2Hex before being sent to the importMSProjectXml service.
        JFileChooser fileChooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("xml");
        filter.setDescription("XML");
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (lastPath != null)
            fileChooser.setCurrentDirectory(new File(lastPath));
        if (fileChooser.showOpenDialog(projectClient) != JFileChooser.APPROVE_OPTION)
            return false;
        lastPath = fileChooser.getCurrentDirectory().getAbsolutePath();
        File file = fileChooser.getSelectedFile();
        String filename = file.getPath();
        if (filename == null)
            return false;
        String content = getFile(filename);
        if (content == null) {
            projectClient.errorLog(translate("id_err_service_failed"), "-2");
            return false;
        }
        // The whole file is sent as one hex string argument, so it becomes twice as many
        // characters as the text once each character is written as two hex digits.
        String hexBody = PEUtil.string2Hex(content);
        String response = projectClient.client.callService("importMSProjectXml", parentId, hexBody);
        if (!projectClient.responseOk(response))
            projectClient.errorLog(translate("id_err_service_failed"), response);
        else
            projectClient.taskUpdated();
        return true;
    }


    /**
     * Import any text file into the database.
     *
     */
    private boolean importTextFile(String parentId) {
        // Imports a csv, txt or tbl file: the content is hex-encoded and sent to importTextFile
        // together with three import settings read from projectClient.properties.
        JFileChooser fileChooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("csv");
        filter.addExtension("txt");
        filter.addExtension("tbl");
        filter.setDescription("Text files");
        fileChooser.setFileFilter(filter);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (lastPath != null)
            fileChooser.setCurrentDirectory(new File(lastPath));
        if (fileChooser.showOpenDialog(projectClient) != JFileChooser.APPROVE_OPTION)
            return false;
        lastPath = fileChooser.getCurrentDirectory().getAbsolutePath();
        File file = fileChooser.getSelectedFile();
        String filename = file.getPath();
        if (filename == null)
            return false;
        String content = getFile(filename);
        if (content == null) {
            projectClient.errorLog(translate("id_err_service_failed"), "-2");
            return false;
        }
        String hexBody = PEUtil.string2Hex(content);
        // The settings default to "0" for the first line and the column separator and to an empty
        // list of import fields when the properties are not set.
        String response = projectClient.client.callService("importTextFile", parentId, hexBody,
                projectClient.properties.getProperty("id_import_from_text.first_line", "0"),
                projectClient.properties.getProperty("id_import_from_text.column_separator", "0"),
                projectClient.properties.getProperty("id_import_from_text.import_fields", ""));
        if (!projectClient.responseOk(response))
            projectClient.errorLog(translate("id_err_service_failed"), response);
        else
            projectClient.taskUpdated();
        return true;
    }


    /**
     * Read the bytes from a file.
     *
     * @param filename String
     * @return String    
     */
    public String getFile(String filename) {
        // read the selected file into a byte array
        File file = new File(filename);
        // The file size is cast to int, and the whole file is read and decoded as UTF-8. Any
        // exception returns null, which the import methods log with "-2".
        int length = (int)file.length();
        byte[] body = new byte[length];
        try {
            // readFully fills the whole array or throws, and the finally block closes the stream
            // on both paths.
            FileInputStream in = new FileInputStream(file);
            try {
                new DataInputStream(in).readFully(body);
            } finally {
                in.close();
            }
            return new String(body, "UTF-8");
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Calls a service, with or without one parameter, and turns each child of the given table in
     * the XML response into an OptionItem. Returns an empty vector when the table has no entries
     * and null after logging a failed response.
     */
    private Vector getXmlList(String service, String param, String table, String attribute) {
        XMLContainer xmlContainer = new XMLContainer();
        String response;
        if (param == null)
            response = projectClient.client.callService(service);
        else
            response = projectClient.client.callService(service, param);
        // Every caller checks for null before using the list.
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return null;
        }
        xmlContainer.addXMLString(response);
        // Each instance is a path string; appending ".id" or "." plus the attribute name addresses
        // that child's attributes, for example ".type_descr" for task types.
        Vector instances = xmlContainer.getInstanceComponents(table);
        Vector list = new Vector();
        String childPath;
        for (int i=0; i<instances.size(); i++) {
            childPath = (String)instances.elementAt(i); // this is the path of the child element
            String id = xmlContainer.getAttribute(childPath + ".id");
            String value = xmlContainer.getAttribute(childPath + "." + attribute);
            // The attribute value becomes the visible text and the id the option value, which
            // createMenu places after the "task:" and "template:" prefixes.
            OptionItem option = new OptionItem(value, id);
            list.addElement(option);
        }
        return list;
    }


    /**
     * Loads the saved custom reports from the getReports service into a new ReportContainer;
     * returns null after logging a failed response.
     */
    public ReportContainer getReports() {
        XMLContainer xmlContainer = new XMLContainer();
        String response = projectClient.client.callService("getReports");
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return null;
        }
        xmlContainer.addXMLString(response);
        ReportContainer reportContainer = new ReportContainer();
        reportContainer.readXml(xmlContainer);
        return reportContainer;
    }


    /**
     * Fetches a task fresh from the server and parses the response; returns null after logging a
     * failure.
     */
    private Task getTask(String taskId) {
        String response = projectClient.client.callService("getTask", taskId);
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return null;
        }
        return new Task(response, false);
    }


    /**
     * Linear search of OptionItems by value; returns the first matching visible text, or null when
     * no item matches.
     */
    private String getOptionItemVisibleText(Vector optionItems, String value) {
        for (int i=0; i<optionItems.size(); i++) {
            OptionItem optionItem = (OptionItem)optionItems.elementAt(i);
            String optionValue = (String)optionItem.getValue();
            if (value.equals(optionValue))
                return optionItem.getVisibleText();
        }
        return null;
    }


    /**
     * Export tasks into an XML file.
     *
     */
    private boolean exportXml(String taskId) {
        // Fetches the selected subtree with getTaskTreeAll and lets the user save the response as
        // an XML file, suggested as tasktree.xml.
        String response = projectClient.client.callService("getTaskTreeAll", taskId);
        if (!projectClient.responseOk(response)) {
            projectClient.errorLog(translate("id_err_service_failed"), response);
            return false;
        }
        saveXmlReport(translate("id_export_xml"), "tasktree", "xml", "XML files", response);
        return true;
    }


    /**
     * Save the xml file on disk.
     */
    protected void saveXmlReport(String title, String recommendedFileName,
                                 String ext, String extDescr, String xml) {
        // Asks for a target file, starting in the shared last folder with the recommended name
        // filled in, then writes the text as UTF-8, replacing any existing content after
        // confirmation.
        JFileChooser fileChooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension(ext);
        filter.setDescription(extDescr);
        fileChooser.setFileFilter(filter);
        File selected = new File(recommendedFileName + "." + ext);
        fileChooser.setSelectedFile(selected);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (lastPath != null)
            fileChooser.setCurrentDirectory(new File(lastPath));
        if (fileChooser.showSaveDialog(projectClient) != JFileChooser.APPROVE_OPTION)
            return;
        lastPath = fileChooser.getCurrentDirectory().getAbsolutePath();
        File file = fileChooser.getSelectedFile();
        String path = file.getPath();
        if (path == null)
            return;
        // The extension is added only when the path contains no dot at all; for example "report"
        // becomes "report.xml" while "report.txt" is kept as typed.
        String filename;
        // check if extension was added to filename
        if (path.indexOf('.') == -1) {
            filename = path + "." + ext;
        }
        else filename = path;
        File newFile = new File(filename);
        // ask for confirmation when overwriting file
        if (newFile.exists()) {
            // An existing file is overwritten only after the user confirms; declining returns
            // without writing.
            MessageDialog messageDialog = new MessageDialog(projectClient, projectClient, true, true, true);
            messageDialog.setTitle(translate("id_confirm_save"));
            messageDialog.setInformationMessage(translate("id_sure_overwrite"));
            messageDialog.showDialog();
            if (!messageDialog.getResponse())
                return;
        }
        try {
            FileOutputStream output = new FileOutputStream(filename, false);
            output.write(xml.getBytes("UTF-8"));
            output.close();
        }
        catch (Exception e) {
            projectClient.errorLog("Failed to save file: " + e.getMessage());
        }
    }


    /**
     * Reports every selection change to projectClient.taskSelected, including changes made by
     * expandTreeNode during a refresh; clearing the selection sends nothing.
     */
    public void valueChanged(TreeSelectionEvent e) {
        retrieveSelectedNode();
        if (menuTask != null) {
            projectClient.taskSelected(menuTask.id);
        }
    }
}
