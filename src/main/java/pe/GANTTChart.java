/*
 * Shows the tasks under one root task as a Gantt chart scaled in days, inside a ReportList panel.
 * updateTaskListData drives each refresh. It fetches the task tree from the "getTaskTreeAll"
 * service, rebuilds the chart component and converts the tree with createTasks. It then links
 * dependencies with addPredecessors, which finds chart nodes through getGanttTask, and adds the
 * root to the model. The fields rootTaskId, fromDate, noUnits and filter are the shared view
 * state; the properties dialog, setSettings and the task selection dialog change them before a
 * refresh, and chart selections are passed on to the project client's task tree.
 */
package pe;

import com.yuxingwang.gantt.Config;
import com.yuxingwang.gantt.GanttChart;
import com.yuxingwang.gantt.event.SelectionChangeEvent;
import com.yuxingwang.gantt.event.SelectionChangeListener;
import com.yuxingwang.gantt.model.GanttModel;
import com.yuxingwang.gantt.ui.TimeUnit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * GANTT chart
 */
public class GANTTChart extends ReportList
        implements
            SelectionChangeListener {

    private XMLContainer xmlContainer;
    /**
     * Maps a table row index to an XML path; the ".id" attribute under that path in xmlContainer
     * is the task id read by viewRow and rowSelected.
     */
    private java.util.Vector taskListInstances;
    private String rootTaskId;

    // gantt
    private GanttChart gantt = null;
    /**
     * Replaced, like gantt, on every refresh, so a reference kept across updateTaskListData calls
     * points at a model no longer shown.
     */
    private GanttModel model = null;

    /**
     * Start of the shown period in yyyy-MM-dd form, the form simpleDate parses and the string
     * comparisons in createTasks rely on.
     */
    private String fromDate = "";
    /**
     * Length of the shown period in days; the chart's deadline is noUnits days after fromDate.
     */
    private int noUnits = 21; // no of days
    /**
     * Filter expression handed unchanged to the "getTaskTreeAll" service.
     */
    private String filter = "";

    private JButton levelResourcesButton;

    /**
     * Shared by all instances and the static helpers; the fixed-width yyyy-MM-dd form makes string
     * order match date order, which every compareTo on dates in this class depends on.
     */
    private static SimpleDateFormat simpleDate
            = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Construct a GANTT chart
     * @param projectClient the PE client
     * @param rootTaskId the root task id
     */
    public GANTTChart(ProjectClient projectClient, String rootTaskId) {
        super(projectClient, "id_gantt_chart");

        this.rootTaskId = rootTaskId;
        // from today, as setSettings does without a from date
        this.fromDate = simpleDate.format(new java.util.Date());
        // noUnits keeps its default of 21 days and filter stays empty.
        showReportList();
    }

    /**
     * Construct a GANTT chart
     * @param projectClient the PE client
     * @param rootTaskId the root task id
     */
    public GANTTChart(ProjectClient projectClient, String rootTaskId, String settings) {
        super(projectClient, "id_gantt_chart");

        this.rootTaskId = rootTaskId;
        // Only rootTaskId is set before showReportList, so fromDate, noUnits and filter start from
        // their field defaults and the settings string is handed on.
        showReportList(settings);
    }

    /**
     * Construct a GANTT chart
     * @param projectClient the PE client
     * @param rootTaskId the root task id
     */
    public GANTTChart(ProjectClient projectClient,
            String rootTaskId,
            String fromDate,
            int noUnits,
            String filter) {
        super(projectClient, "id_gantt_chart");

        this.rootTaskId = rootTaskId;

        this.fromDate = fromDate;
        this.noUnits = noUnits;
        this.filter = filter;

        showReportList();
    }

    /**
     * Init the report dialog
     */
    public boolean initReportDialog() {
        // Fresh, empty containers each time the dialog is initialised; viewRow and rowSelected
        // index into taskListInstances by table row.
        taskListInstances = new java.util.Vector();
        xmlContainer = new XMLContainer();

        return true;
    }

    /**
     * Update the report dialog
     */
    public boolean updateReportDialog() {
        // Updating means refetching the tree and rebuilding the chart, so the result is false only
        // when the service call fails.
        return updateTaskListData();
    }

    public Color getReportColor() {
        return new Color(240, 240, 250);
    }

    private void modifyToolBar(Color bg) {
        // level resources
        levelResourcesButton = createButton(this, "id_level_resources",
                "icons/calc_small.png", bg);
        toolBar.add(levelResourcesButton);
    }

    /**
     * Fire actions
     * @param e the Action event
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        if (src == levelResourcesButton) {
            LevelResourcesDialog f
                    = new LevelResourcesDialog(projectClient);
            f.showDialog();
            // Only an OK close calls the service; the dialog's choices go as strings in a fixed
            // argument order, with integers converted by PEUtil.int2String.
            if (f.closedOk()) {
                // call service: level resources under the root task

                String response = projectClient.client.callService(
                        "levelResources",
                        rootTaskId,
                        PEUtil.int2String(f.getTimePeriod()),
                        f.getOpeningTime(),
                        PEUtil.int2String(f.getHoursInWorkday()),
                        f.getFirstPrioField(),
                        f.getFirstPrioOrder(),
                        f.getSecondPrioField(),
                        f.getSecondPrioOrder(),
                        f.getCompleteOption());

                // A failed call is only logged; the chart is still reloaded below so it shows
                // whatever the server now holds.
                if (!projectClient.responseOk(response)) {
                    projectClient.errorLog(
                            translate("id_err_service_failed"),
                            response);
                }

                updateTaskListData();
            }
        }

        // Reached for every event, including a level resources click, so the inherited tool bar
        // actions keep working.
        super.actionPerformed(e);
    }

    /**
     * Create the report dialog GUI
     */
    protected void createGUI() {
        super.createGUI();

        // Runs after the inherited GUI is built and adds the level resources button with a white
        // background.
        modifyToolBar(Color.white);
    }

    /**
     * Create the GANTT structure.
     *
     * @param t is the root task.
     * @param model is the GANTT model.
     * @param fromDate is the start date.
     * @param toDate is the end date.
     *
     * @return the GANTT structure.
     */
    public static com.yuxingwang.gantt.model.Task createTasks(Task t, GanttModel model,
            String fromDate, String toDate) {
        // Today's date in yyyy-MM-dd; it replaces missing or malformed dates below.
        String currentDate = simpleDate.format(new java.util.Date());

        String taskStarted = null;
        String taskCompleted = null;

        // Not started tasks use both estimated dates, started tasks the actual start and the
        // estimated end, and completed tasks both actual dates; any other status leaves both null,
        // so the defaults below place such a task on today.
        switch (t.status) {
            case Task.STATUS_NOT_STARTED:
                taskStarted = t.estStartedDate;
                taskCompleted = t.estCompletedDate;
                break;

            case Task.STATUS_STARTED:
                taskStarted = t.startedDate;
                taskCompleted = t.estCompletedDate;
                break;

            case Task.STATUS_COMPLETED:
                taskStarted = t.startedDate;
                taskCompleted = t.completedDate;
                break;
        }

        if (taskStarted == null) {
            taskStarted = currentDate;
        }
        // An end that is missing or earlier than the start collapses to the start, giving a bar of
        // a single day.
        if (taskCompleted == null
                || (taskCompleted.compareTo(taskStarted) < 0)) {
            taskCompleted = taskStarted;
        }

        // Values shorter than the 10 characters of yyyy-MM-dd are treated as unusable and replaced
        // with today.
        if (taskStarted.length() < 10) {
            taskStarted = currentDate;
        }
        if (taskCompleted.length() < 10) {
            taskCompleted = currentDate;
        }

        // Bars are cut at the end of the period; starts before fromDate are not clipped.
        if (taskCompleted.compareTo(toDate) > 0) {
            taskCompleted = toDate;
        }

        // leaf tasks outside the period are skipped
        if (t.getChildren().size() == 0) {
            // Only leaves are dropped for lying wholly outside fromDate to toDate, so a leaf that
            // finished the day before fromDate returns null and never appears; summary tasks are
            // kept or dropped by their children below.
            if (taskStarted.compareTo(toDate) > 0) {
                return null;
            } else if (taskCompleted.compareTo(fromDate) < 0) {
                return null;
            }
        }

        java.util.Calendar taskStartedCalendar
                = PEUtil.createCalendar(taskStarted, simpleDate);
        java.util.Calendar taskCompletedCalendar
                = PEUtil.createCalendar(taskCompleted, simpleDate);
        // Both ends are shifted 12 hours later than the calendars createCalendar returns.
        taskStartedCalendar.add(java.util.Calendar.HOUR_OF_DAY, 12);
        taskCompletedCalendar.add(java.util.Calendar.HOUR_OF_DAY, 12);

        // The bar label is the task title followed by its total completion percentage in
        // parentheses.
        String title = t.title
                + " (" + PEUtil.double2String(t.totalPercentComplete()) + "%)";

        com.yuxingwang.gantt.model.Task task
                = new com.yuxingwang.gantt.model.Task(
                        title,
                        taskStartedCalendar,
                        taskCompletedCalendar);

        // The PE task is kept on the chart node; addPredecessors, getGanttTask and
        // selectionChanged cast it back, so every node built here must carry one.
        task.setUserObject(t);

        String firstExpirationDate = t.getFirstExpirationDate();
        // An empty string means no expiration date; otherwise a bar whose end, clipped to toDate,
        // is later than the first expiration date turns red.
        if (!"".equals(firstExpirationDate)) {
            if (taskCompleted.compareTo(firstExpirationDate) > 0) {
                task.setBackcolor(Color.RED);
            }
        }

        // Children are converted recursively with the same period; a summary task whose children
        // were all dropped returns null itself, so empty branches vanish all the way up to the
        // root.
        if (t.getChildren().size() > 0) {
            // summary task
            boolean hasChildrenInRange = false;
            for (int i = 0; i < t.getChildren().size(); i++) {
                Task c = t.getChildAt(i);
                com.yuxingwang.gantt.model.Task child =
                        createTasks(c, model, fromDate, toDate);

                if (child != null) {
                    task.add(child);
                    hasChildrenInRange = true;
                }
            }
            if (!hasChildrenInRange) {
                return null;
            }
        }

        return task;
    }

    /* Internal method to add dependencies */
    public static void addPredecessors(
            com.yuxingwang.gantt.model.Task root,
            com.yuxingwang.gantt.model.Task task) {
        // The cast relies on createTasks having set the user object on every node.
        Task t = (Task) task.getUserObject();

        // Predecessors are a ';'-separated list of task ids; a blank list skips straight to the
        // sibling check.
        if (!"".equals(t.predecessors.trim())) {
            java.util.Vector predecessors = PEUtil.splitString(t.predecessors, ';');

            for (int e = 0; e < predecessors.size(); e++) {
                String predecessorTaskId = (String) predecessors.elementAt(e);
                // Ids are resolved against the whole PE task tree and then mapped to a chart node;
                // a predecessor that was filtered out of the chart yields null and no link.
                Task predecessorTask = t.getRoot().findTask(predecessorTaskId);

                if (predecessorTask != null) {
                    com.yuxingwang.gantt.model.Task predecessor = getGanttTask(root, predecessorTask.id);
                    if (predecessor != null) {
                        // the predecessor completes before the task starts
                        if (predecessorTask.estCompletedDate.compareTo(t.estStartedDate) <= 0) {
                            task.addPredecessor(predecessor);
                        }
                    }
                }
            }
        }

        // When the parent's serial value is 1, the task returned by getSibling also becomes a
        // predecessor, under the same estimated-date condition as the explicit ones.
        Task parent = t.getParent();
        if (parent != null) {
            if (parent.serial == 1) {
                Task sibling = t.getSibling();
                if (sibling != null) {
                    com.yuxingwang.gantt.model.Task predecessor = getGanttTask(root, sibling.id);
                    if (predecessor != null) {
                        // the sibling completes before the task starts
                        if (sibling.estCompletedDate.compareTo(t.estStartedDate) <= 0) {
                            task.addPredecessor(predecessor);
                        }
                    }
                }
            }
        }

        // check sub-tasks
        java.util.List children = task.getChildren();
        // Recursion visits every node below while root stays the search base, so links can cross
        // branches; the tree must already be complete, which is why updateTaskListData calls this
        // only after createTasks returns.
        for (int i = 0; i < children.size(); i++) {
            com.yuxingwang.gantt.model.Task child = (com.yuxingwang.gantt.model.Task) children.get(i);
            addPredecessors(root, child);
        }
    }

    /* Internal method to get a task by its unique identifier */
    public static com.yuxingwang.gantt.model.Task getGanttTask(com.yuxingwang.gantt.model.Task task,
            String taskId) {
        // Depth-first search in child order that matches on the PE task id; the first match wins,
        // and null means the id is not in this subtree.
        Task t = (Task) task.getUserObject();

        if (t.id.equals(taskId)) {
            return task;
        } else {
            // check sub-tasks
            java.util.List children = task.getChildren();

            for (int i = 0; i < children.size(); i++) {
                com.yuxingwang.gantt.model.Task child = (com.yuxingwang.gantt.model.Task) children.get(i);
                com.yuxingwang.gantt.model.Task found = getGanttTask(child, taskId);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * Show properties of a row in a new window
     *
     * @param row the row
     */
    public void viewRow(int row) {
        // The row index selects an XML path, and the task dialog opens for the id stored under it.
        String childPath = (String) taskListInstances.elementAt(row);
        String id = xmlContainer.getAttribute(childPath + ".id");

        TaskDialog taskDialog = new TaskDialog(projectClient, id, -1, null);
        taskDialog.showDialog();
    }

    protected TableModel createTableModel() {
        // Returns no table model; the report's content is the chart added in updateTaskListData.
        return null;
    }

    protected void setTableProperties(JTable list) {
    }

    private boolean updateTaskListData() {
        // The filter limits which tasks the service returns; the raw XML stays in the inherited
        // xmlResponse field.
        xmlResponse = projectClient.client.callService("getTaskTreeAll", rootTaskId, filter);

        if (!projectClient.responseOk(xmlResponse)) {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            return false;
        }

        Task taskTree = new Task(xmlResponse, false);

        try {
            if (gantt != null) {
                // The previous chart is removed before a new one is built, so repeated refreshes
                // do not stack charts in the centre area.
                remove(gantt);
            }

            // Sets the JVM-wide default locale to English before the chart is created.
            java.util.Locale.setDefault(java.util.Locale.ENGLISH);
            gantt = new GanttChart();
            gantt.setShowTreeView(false);

            model = new GanttModel();
            gantt.setModel(model);

            // Selections in the chart call selectionChanged on this panel.
            gantt.addSelectionChangeListener(this);

            Config config = gantt.getConfig();
            // Chart colours keep the background white and mark the deadline in red.
            if (config != null) {
                config.setGanttChartBackColor(Color.WHITE);
                config.setWorkingTimeBackColor(Color.WHITE);
                config.setCurrentTimeBackColor(Color.LIGHT_GRAY);
                config.setRestoutTimeBackColor(Color.WHITE);
                config.setKickoffTimeBackColor(Color.WHITE);
                config.setDeadlineBackColor(Color.RED);
                config.setProgresBarHeight(0);
                config.setBlankStepsToDeadline(10);
                config.setBlankStepsToKickoffTime(1);
                int[] workingDays = {java.util.Calendar.SUNDAY, java.util.Calendar.SATURDAY};
                config.setWorkingDaysSpanOfWeek(workingDays);
                config.setFillInvalidArea(true);
                config.setShowTaskInfoBehindTaskBar(true);
            }

            add(gantt, BorderLayout.CENTER);

            // Setup data model
            if (model != null) {
                model.removeAll();

                // Kickoff is fromDate and the deadline is noUnits days later through
                // PEUtil.increaseDate; with the default 21 the span is three weeks, and toDate
                // also bounds the clipping in createTasks.
                java.util.Calendar beginCalendar
                        = PEUtil.createCalendar(fromDate, simpleDate);
                model.setKickoffTime(beginCalendar);
                gantt.setTimeUnit(TimeUnit.Day);

                String toDate = PEUtil.increaseDate(fromDate, simpleDate, noUnits);

                java.util.Calendar endCalendar
                        = PEUtil.createCalendar(toDate, simpleDate);
                model.setDeadline(endCalendar);

                // Root task
                com.yuxingwang.gantt.model.Task root
                        = createTasks(taskTree, model, fromDate, toDate);

                // Add dependencies
                if (root != null) {
                    // Dependencies are wired on the complete tree before the root is added; a null
                    // root, when no task falls in the period, leaves the model empty.
                    addPredecessors(root, root);

                    // Add root task, and thus all child tasks, to the model
                    model.addTask(root);
                }
            }

            // Setup layout
            setVisible(false);
            // Hiding and then showing the panel again makes it lay out and repaint with the new
            // chart.
            setVisible(true);

        } catch (Exception ex) {
        }

        return true;
    }

    public boolean canShowProperties() {
        return true;
    }

    public boolean showProperties() {
        // The dialog is seeded with the current period; on OK the period and filter are taken over
        // and the chart is rebuilt, returning true.
        GanttDialog dialog = new GanttDialog(projectClient);
        dialog.setFromDate(fromDate);
        dialog.setNoUnits(noUnits);
        dialog.showDialog();
        if (dialog.closedOk()) {
            fromDate = dialog.getFromDate();
            noUnits = dialog.getNoUnits();
            filter = dialog.getFilter();
            updateTaskListData();
            return true;
        } else {
            return false;
        }
    }

    public boolean canShowReport() {
        return true;
    }

    public void showReport() {
        printChart();
    }

    public void setSettings(String settings) {
        // Missing keys fall back to today, 56 days (eight weeks) and an empty filter; a missing
        // root_task_id leaves rootTaskId null.
        String currentDate = simpleDate.format(new java.util.Date());

        Properties p = parseSettings(settings);
        rootTaskId = p.getProperty("root_task_id");
        fromDate = p.getProperty("from_date", currentDate);
        noUnits = PEUtil.string2Int(p.getProperty("time_period", "56"));
        filter = p.getProperty("filter", "");
    }

    public String getSettings() {
        // Uses the same four keys that setSettings reads, so the result can be fed back into it;
        // Properties rejects null values, so all four fields must be set.
        Properties p = new Properties();
        p.put("root_task_id", rootTaskId);
        p.put("from_date", fromDate);
        p.put("time_period", PEUtil.int2String(noUnits));
        p.put("filter", filter);
        return createSettings(p);
    }

    public boolean canShowReportTask() {
        return true;
    }

    public void showReportTask() {
        // Reveals the chart's root task in the client's task tree.
        projectClient.expandTreeNode(rootTaskId);
    }

    public void setReportTask() {
        TaskSelectionDialog dialog
                = new TaskSelectionDialog(projectClient,
                        rootTaskId);

        dialog.showDialog();

        if (dialog.closedOk()) {
            // The new root takes effect through updateDialog, run under a wait cursor.
            rootTaskId = dialog.getSelectedTaskId();

            projectClient.setWaitCursor();
            updateDialog();
            projectClient.setNormalCursor();
        }
    }

    protected void rowSelected(int row) {
        // Same row-to-path mapping as viewRow; a null id is ignored.
        String childPath = (String) taskListInstances.elementAt(row);
        String taskId = xmlContainer.getAttribute(childPath + ".id");
        if (taskId != null) {
            projectClient.taskSelected(taskId);
        }
    }

    public void selectionChanged(SelectionChangeEvent e) {
        // A null selection is ignored; otherwise the PE task behind the chart node is expanded and
        // selected in the client.
        com.yuxingwang.gantt.model.Task task = e.getSelection();
        if (task != null) {
            Task t = (Task) task.getUserObject();
            projectClient.expandTreeNode(t.id);
            projectClient.taskSelected(t.id);
        }
    }

    /* Can the report be saved? */
    public boolean canSaveReport() {
        return false; // it is not applicable here
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public int getNoUnits() {
        return noUnits;
    }

    public void setNoUnits(int noUnits) {
        this.noUnits = noUnits;
    }

    /* Print the chart */
    private void printChart() {
        try {
            if (gantt != null) {
                // The chart image is written under the data root's stylesheets folder beside
                // chart.htm, which is then opened in the configured web browser through a command
                // line made of both paths, each wrapped in double quotes.
                gantt.generateImageFile(PEUtil.getDataRootPath() + "stylesheets/chart.jpg");

                String filename = PEUtil.getDataRootPath() + "stylesheets/chart.htm";
                File file = new File(filename);
                String fullPath = file.getCanonicalPath();

                Runtime r = Runtime.getRuntime();
                String commandString =
                        "\"" + projectClient.defaultWebBrowser + "\" \"" + fullPath + "\"";
                r.exec(commandString);
            }
        } catch (Exception e) {
        }
    }
}
