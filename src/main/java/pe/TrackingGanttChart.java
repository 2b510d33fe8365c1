/*
 * Shows a Gantt chart that compares a task tree's actual dates with the scheduled dates of its
 * baseline, with a toolbar above it. Each chart build asks the service for the tree under
 * rootTaskId and turns it into one series. If that tree names a baseline, the baseline tree is
 * fetched the same way and added as a second series. Toolbar clicks all pass through
 * actionPerformed, which rebuilds the chart after an update, a change of root task or resource
 * leveling. rootTaskId is the shared state: the settings string reads and writes it, and the task
 * selection dialog can replace it.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;

/**
 * Report showing tracking information for both scheduled and actual dates.
 */
public class TrackingGanttChart extends JPanel implements ActionListener, Printable,
		ISettings {

	/**
	 * Used for translated labels, service calls, error logging and the wait cursor.
	 */
	protected ProjectClient projectClient;
	protected JToolBar toolBar;
	protected JButton updateButton;
	protected JButton cancelButton;
	protected JButton saveButton;
	protected JButton printButton;
	protected JButton reportTaskButton;
	protected JButton levelResourcesButton;
	/**
	 * Stays null if createGUI throws before the panel is built, which is why the handlers check it
	 * before use.
	 */
	protected ChartPanel chartPanel = null;
	protected String chartTitle;
	protected String yAxisTitle;
	protected String xAxisTitle;
	/**
	 * Task whose subtree is charted; it is also sent to the levelResources service.
	 */
	protected String rootTaskId; // root task id

	// chart properties
	public static final int CHART_TYPE_PIE = 0;
	public static final int CHART_TYPE_BAR = 1;
	public static final int CHART_TYPE_AREA = 2;
	public static final int CHART_TYPE_LINE = 3;

	// Constructors

	public TrackingGanttChart(ProjectClient projectClient, String rootTaskId) {
		// Passing true asks JPanel for double buffering.
		super(true);

		this.projectClient = projectClient;
		// The title stays null and is passed unchanged to every chart build.
		chartTitle = null;
		xAxisTitle = projectClient.translate("id_date");
		yAxisTitle = projectClient.translate("id_task");
		this.rootTaskId = rootTaskId;

		// Must run after projectClient, the axis titles and rootTaskId are set, because it fetches
		// the chart data at once.
		createGUI();

		setVisible(true);
	}

	public TrackingGanttChart(ProjectClient projectClient, String rootTaskId, String settings) {
		super(true);

		this.projectClient = projectClient;
		// Runs before createGUI so the first chart uses the root task id stored in the settings
		// string.
		setSettings(settings);
		chartTitle = null;
		xAxisTitle = projectClient.translate("id_date");
		yAxisTitle = projectClient.translate("id_task");

		createGUI();

		setVisible(true);
	}

	/**
	 * Printing always covers one page: index 0 paints the chart panel at the imageable origin
	 * without scaling, and any higher index returns NO_SUCH_PAGE.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
	    if (pageIndex > 0) {
	      return Printable.NO_SUCH_PAGE;
	    } else {
	      Graphics2D g2d = (Graphics2D)g;
	      g2d.translate(pageFormat.getImageableX(),pageFormat.getImageableY());
	      chartPanel.paint(g2d);
	      return Printable.PAGE_EXISTS;
	    }
	  }


	/**
	 * Handles the tool bar buttons.
	 */
	public void actionPerformed(ActionEvent e) {
		// Each button is tested in a separate if, but one event has one source, so at most one
		// branch runs.
		Object src = e.getSource();
		if ( src==printButton )
			printChart();
		if ( src==cancelButton )
			projectClient.removeReport( this);
		if ( src==saveButton ) {
			if ( chartPanel!=null ) {
        		try {
        			// Opens the chart panel's save-as dialog; an IOException is logged and the
        			// chart is kept.
        			chartPanel.doSaveAs();
        		} catch (IOException exc) {
        			projectClient.errorLog("Exception=" + exc.getMessage());
        		}
			}
		}
        // Rebuilding calls the service again, so the wait cursor is shown around it.
        if ( src==updateButton && chartPanel!=null ) {
        	projectClient.setWaitCursor();
        	chartPanel.setChart(createTrackingGanttChart(chartTitle, yAxisTitle, xAxisTitle));
        	projectClient.setNormalCursor();
        }
		if (src==reportTaskButton) {
        	projectClient.setWaitCursor();
			// Expands the current root in the project tree, then lets the user pick a new root.
			// The chart is rebuilt even when the dialog is cancelled.
			showReportTask();
			setReportTask();
        	if ( chartPanel!=null )
        		chartPanel.setChart(createTrackingGanttChart(chartTitle, yAxisTitle, xAxisTitle));
        	projectClient.setNormalCursor();
		}
		if (src==levelResourcesButton) {
			LevelResourcesDialog levelDialog = new LevelResourcesDialog( projectClient);
			levelDialog.showDialog();
			if ( levelDialog.closedOk() ) {
	        	projectClient.setWaitCursor();
				// Sends the root task and the dialog's options, with numbers turned into strings.
				// A failed response is logged, but the chart is still rebuilt from whatever the
				// server now holds.
				String response = projectClient.client.callService("levelResources", rootTaskId,
										PEUtil.int2String(levelDialog.getTimePeriod()),
										levelDialog.getOpeningTime(),
										PEUtil.int2String(levelDialog.getHoursInWorkday()),
										levelDialog.getFirstPrioField(),
										levelDialog.getFirstPrioOrder(),
										levelDialog.getSecondPrioField(),
										levelDialog.getSecondPrioOrder(),
										levelDialog.getCompleteOption() );
			     if ( !projectClient.responseOk(response) )
						projectClient.errorLog(projectClient.translate("id_err_service_failed"), response);
	        	if ( chartPanel!=null )
	        		chartPanel.setChart(createTrackingGanttChart(chartTitle, yAxisTitle, xAxisTitle));
	        	projectClient.setNormalCursor();
			}
		}
	}

    /**
     * Creates the GUI.
     */
    protected void createGUI() {
        try {
        	// Toolbar at the top, chart filling the rest. An exception in chart creation is logged
        	// and leaves chartPanel null.
        	setLayout( new BorderLayout());
			toolBar = createToolBar(Color.white);
			add( toolBar, BorderLayout.NORTH);
        	chartPanel = createTrackingGanttChartPanel(chartTitle, yAxisTitle, xAxisTitle);
        	add( chartPanel, BorderLayout.CENTER); 
        } catch (Exception e) {
        	projectClient.errorLog("Exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Creates button.
     */
	protected JButton createButton(Container parent, String label, String iconFilename, Color bg) {
		// The icon is loaded from a file path, not from the classpath.
		ImageIcon icon = new ImageIcon(iconFilename);
		JButton button = new JButton(icon);
		button.setToolTipText(projectClient.translate(label));
		button.setMargin(new Insets(2,5,2,5));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setBackground(bg);
		Border empty = BorderFactory.createEmptyBorder(2,5,2,5);
		button.setBorder(empty);
		// The parent must implement ActionListener or this cast throws ClassCastException.
		button.addActionListener((ActionListener)parent);
		return button;
	}

    /**
     * Creates tool bar.
     */
    private JToolBar createToolBar(Color bg) {
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
		// Without a projectClient the toolbar is returned empty and the button fields stay null.
		if ( projectClient!=null ) {
	        cancelButton = createButton( this, "id_close", "icons/cancel_small.png", bg);
	        updateButton = createButton( this, "id_update", "icons/update_small.png", bg);
	        saveButton = createButton( this, "id_save_jpg", "icons/save_small.png", bg);
	        printButton = createButton( this, "id_print_report", "icons/print_small.png", bg);
	        reportTaskButton = createButton( this, "id_select_report_task", "icons/home_small.png", bg);
	        levelResourcesButton = createButton( this, "id_level_resources", "icons/calc_small.png", bg);
			toolBar.add( cancelButton);
			toolBar.add( updateButton);
			toolBar.add( saveButton);
			toolBar.add( printButton);
			toolBar.add( reportTaskButton);
			toolBar.add( levelResourcesButton);
		}
		return toolBar;
	}
	
	/**
	 * Creates a chart panel.
	 * 
	 * @param chartTitle  the chart title.
	 */
	public ChartPanel createTrackingGanttChartPanel(String chartTitle, String yAxisTitle, String xAxisTitle) {

		// Builds a fresh dataset from the service. The chart is wrapped without an off-screen
		// buffer.
		IntervalCategoryDataset dataset = createTrackingGanttDataset();
 		JFreeChart chart = PEUtil.createTrackingGanttChart(dataset, chartTitle, yAxisTitle, xAxisTitle);
        return new ChartPanel(chart, false);
	}

	/**
	 * Creates a chart.
	 * 
	 * @param chartTitle  the chart title.
	 */
	public JFreeChart createTrackingGanttChart(String chartTitle, String yAxisTitle, String xAxisTitle) {

		// Same build as createTrackingGanttChartPanel, but it returns the bare chart so an
		// existing panel can swap it in.
		IntervalCategoryDataset dataset = createTrackingGanttDataset();
 		return PEUtil.createTrackingGanttChart(dataset, chartTitle, yAxisTitle, xAxisTitle);
	}

	/**
	 * Returns a dataset with the actual tasks and, if a baseline exists,
	 * the scheduled tasks.
	 *
	 * @return The dataset for the tracking Gantt chart.
	 */
	public IntervalCategoryDataset createTrackingGanttDataset() {

		TaskSeriesCollection collection = new TaskSeriesCollection();

		// On a failed response the empty collection is returned, so the chart shows no tasks.
		String xmlResponse = projectClient.client.callService("getTaskTreeAll", rootTaskId);
        if ( !projectClient.responseOk(xmlResponse) ) {
			projectClient.errorLog(projectClient.translate("id_err_service_failed"), xmlResponse);
        	return collection;
        }
        Task taskTree = new Task(xmlResponse, false);
        // actual tasks
        TaskSeries actualSeries = new TaskSeries(projectClient.translate("id_actual"));
        PEUtil.createTasks(actualSeries, taskTree);
        collection.add(actualSeries);

        // An empty baseline string means there is no baseline. Otherwise the baseline is used as a
        // task id for the same service. The actual series is always added first and the scheduled
        // series second. If the baseline fetch fails, only the actual series is returned.
        if ( !"".equals(taskTree.baseline) ) {
            // scheduled tasks
	        xmlResponse = projectClient.client.callService("getTaskTreeAll", taskTree.baseline);
	        if ( !projectClient.responseOk(xmlResponse) ) {
				projectClient.errorLog(projectClient.translate("id_err_service_failed"), xmlResponse);
	        	return collection;
	        }
	        Task baselineTaskTree = new Task(xmlResponse, false);
	
	        TaskSeries scheduledSeries = new TaskSeries(projectClient.translate("id_scheduled"));
	        PEUtil.createTasks(scheduledSeries, baselineTaskTree);
	        collection.add(scheduledSeries);
        }

		return collection;
	}

    public void setSettings(String settings) {
        // If the root_task_id key is missing, rootTaskId becomes null.
        Properties props = PEUtil.parseSettings(settings);
        rootTaskId = props.getProperty("root_task_id");
    }

    public String getSettings() {
        Properties props = new Properties();
        // Properties rejects null values, so rootTaskId must be set before this is called.
        props.put("root_task_id", rootTaskId);
        return PEUtil.createSettings(props);
    }

    /**
     * Returns type of settings as used in translation mechanism.
     */
    public String getSettingsId() {
        return "id_tracking_gantt_chart";
    }

    public void showReportTask() {
		projectClient.expandTreeNode(rootTaskId);
	}

    public void setReportTask() {
		// rootTaskId changes only when the dialog is closed with OK.
		TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, rootTaskId);
		dialog.showDialog();
		if ( dialog.closedOk() ) {
			rootTaskId = dialog.getSelectedTaskId();
		}
	}

    /**
 	 * Print the chart.
 	 */
	private void printChart() {
 		try {
 			if ( chartPanel!=null ) {
	    		JFreeChart chart = chartPanel.getChart();
	    		// Writes the chart as a 1024x768 JPEG and opens chart.htm in the browser only if
	    		// that write succeeded. Any exception is logged, and then nothing opens.
	    		File imageFile = new File( PEUtil.getDataRootPath()+"stylesheets/chart.jpg");
	    		if ( PEUtil.saveChartAsJPEG( imageFile, chart, 1024, 768) ) {
					String filename = PEUtil.getDataRootPath()+"stylesheets/"+"chart.htm";
					File file = new File(filename);
					// The canonical path gives the browser an absolute location for the page.
					String fullPath = file.getCanonicalPath();

			        Runtime runtime = Runtime.getRuntime();
			        /* Opens chart.htm */
			        String commandString = "\"" + projectClient.defaultWebBrowser + "\" \"" + fullPath+"\"";
			        runtime.exec(commandString);
	    		}
 			}
		} catch (Exception e) {
			projectClient.errorLog("Exception=" + e.getMessage());
		}
	}
}
