/*
 * Shows a burndown table for a root task and an optional date range, fetched through the
 * getBurndownReport service. The XML response goes into xmlContainer, and taskListInstances holds
 * the instance paths for its rows. Both the table model and the line chart read attributes under
 * those paths, so the two must come from the same update. The properties dialog changes the dates,
 * setReportTask changes the root task, and setSettings and getSettings convert these three values
 * to and from a settings string.
 */
package pe;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class BurndownReport extends ReportList {
	private XMLContainer xmlContainer;
	private Vector taskListInstances;
	private String rootTaskId;
	private JButton lineChartButton;
	private String fromDate = "";
	private String toDate = "";
	
	public BurndownReport(ProjectClient projectClient, String rootTaskId) { 
		super(projectClient, "id_burndown_report"); 
		this.rootTaskId = rootTaskId;
        // The fields are assigned before this call, so the first data load already uses the root
        // task and, in the other constructor, the dates.
        showReportList();
	}

	public BurndownReport(ProjectClient projectClient, String rootTaskId, String settings) { 
		super(projectClient, "id_burndown_report"); 
		this.rootTaskId = rootTaskId;
        showReportList(settings);
	}

	public BurndownReport(ProjectClient projectClient, String rootTaskId, String fromDate, String toDate) { 
		super(projectClient, "id_burndown_report");
		this.rootTaskId = rootTaskId;
		this.fromDate = fromDate;
		this.toDate = toDate;
        showReportList();
	}
	
	public boolean initReportDialog()
	{
		// Starts with an empty row list, so the table has zero rows until data is loaded.
		taskListInstances = new Vector();
		return true;
	}

	public boolean updateReportDialog()
	{
		return updateReportListData();
	}

	public Color getReportColor()
	{
		return new Color(240, 230, 240);
	}
	
	public void mouseClicked(MouseEvent e)
	{
	}

    protected TableModel createTableModel()
	{
		TableModel dataModel;
		
		try 
		{
			dataModel = new AbstractTableModel()
			{
				public String getColumnName(int column)
				{
					switch(column)
					{
						case 0: return translate("id_date");
						case 1: return translate("id_work_left");
						case 2: return translate("id_ideal_work_remaining");
						default: return "";
					}
				}
				
				public int getColumnCount()
				{
					return 3;
				}
				
				public int getRowCount()
				{
					return taskListInstances.size();
				}
				
				public Object getValueAt(int row, int col)
				{
					// Each row is an instance path; the cell values are its date, work_remaining
					// and ideal_work_remaining attributes, with the date passed through
					// convertDate.
					String childPath = (String)taskListInstances.elementAt(row);
					switch( col ) 
					{
						case 0: return convertDate(xmlContainer.getAttribute(childPath + ".date"));
						case 1: return xmlContainer.getAttribute(childPath + ".work_remaining");
						case 2: return xmlContainer.getAttribute(childPath + ".ideal_work_remaining");
						default: return "";
					}
				}
			};
		}
		catch(Exception e)
		{
			projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
			return null;
		}
		return dataModel;
	}
	
	private boolean updateReportListData()
	{
		// A fresh container is made each time, so rows from an earlier fetch never mix with the
		// new ones.
		xmlContainer = new XMLContainer();
		xmlResponse = projectClient.client.callService("getBurndownReport", this.rootTaskId, this.fromDate, this.toDate);
		if(!projectClient.responseOk(xmlResponse))
		{
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			// On failure the row list is emptied, so the table shows no rows instead of stale
			// paths into the new empty container.
			taskListInstances = new Vector();
			return false;
		}		
		
		xmlContainer.addXMLString(xmlResponse);
		// The instance paths of the burndown_report elements become the table rows in response
		// order.
		taskListInstances = xmlContainer.getInstanceComponents("burndown_report");
		return true;
	}

    public boolean canShowReport()
    {
        return true;
    }

    public void showReport()
    {
        showReport("burndown_report.xsl");
    }

    public void setSettings(String settings)
    {
        Properties p = parseSettings(settings);
        // Properties.getProperty returns null for a missing key, so absent entries leave these
        // fields null.
        this.rootTaskId = p.getProperty("root_task_id");
        this.fromDate = p.getProperty("from_date");
        this.toDate = p.getProperty("to_date");
    }

    public String getSettings()
    {
        Properties p = new Properties();
        p.put("root_task_id", this.rootTaskId);
        p.put("from_date", this.fromDate);
        p.put("to_date", this.toDate);
        return createSettings(p);
    }

    public boolean canShowReportTask()
    {
        return true;
    }
    
    public void showReportTask()
    {
        projectClient.expandTreeNode(this.rootTaskId);
    }
    
    public void setReportTask()
    {
        TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, this.rootTaskId);
        dialog.showDialog();
  		
        if(dialog.closedOk())
        {
            this.rootTaskId = dialog.getSelectedTaskId();
            projectClient.setWaitCursor();
            // The wait cursor covers the reload triggered by the new root task.
            updateDialog();
            projectClient.setNormalCursor();
        }
    }

	private ChartDataContainer createChartData()
	{
		ChartDataContainer chartDataContainer = new ChartDataContainer();
		// The loop runs to the table's row count but indexes taskListInstances, so both must
		// reflect the same fetch. Each row adds two values under its date: one for the actual
		// series and one for the ideal series. For example, a row with work_remaining "12.5" and
		// ideal "10" adds 12.5 and 10.
		for(int row = 0; row < reportList.getRowCount(); row++)
		{
			String childPath = (String)taskListInstances.elementAt(row);
			String groupFieldValue = xmlContainer.getAttribute(childPath + ".work_remaining");
			String yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			double value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_work_left"), value);
			
			groupFieldValue = xmlContainer.getAttribute(childPath + ".ideal_work_remaining");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_ideal_work_remaining"), value);
		}
		return chartDataContainer;
	}	

    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        int rows[] = reportList.getSelectedRows();
        int cnt = reportList.getSelectedRowCount();
        if (src == lineChartButton)
        {
            ChartDataContainer chartData = createChartData();
            String chartName = projectClient.translate("id_burndown_report") + " - " + projectClient.translate("id_line_chart");
            ChartView chart = new ChartView(projectClient, chartData, chartName, projectClient.translate("id_work_left"), projectClient.translate("id_date"), ChartView.CHART_TYPE_LINE);
            projectClient.addReport(chartName, chart);
        }
        // The base class still handles the event, including the toolbar buttons it created itself.
        super.actionPerformed(e);
    }

    private void modifyToolBar(Color bg)
    {
		// Uses the toolBar built by super.createGUI, so it has to run after that call.
		lineChartButton = createButton(this, "id_line_chart", "icons/linechartsmall.gif", bg);
		toolBar.addSeparator();
		toolBar.add(lineChartButton);
	}
    

	protected void createGUI()
	{
		super.createGUI();
		// Any exception while adding the chart button is ignored, leaving the base toolbar as it
		// is.
		try
		{
			modifyToolBar(Color.white);
			reportList.updateUI();
		}
		catch(Exception e)
		{
		}
	}
    public boolean canShowProperties()
    {
	    return true;    
    }

    public boolean showProperties()
    {
        DateIntervalDialog dialog = new DateIntervalDialog(projectClient);
        dialog.setFromDate(this.fromDate);
        dialog.setToDate(this.toDate);
        dialog.showDialog();
        if(dialog.closedOk())
        {
           this.fromDate = dialog.getFromDate();
           this.toDate = dialog.getToDate();
           
           // The data is refetched with the new dates, and a new table model is installed so the
           // table re-reads its row count. The result is true only when the dialog closed with OK.
           updateReportListData();
           reportList.setModel(createTableModel());
           return true;
        }
        return false;
    }

	public String getFromDate()
	{
		return this.fromDate;
	}

	public void setFromDate(String fromDate)
	{
		this.fromDate = fromDate;
	}

	public String getToDate()
	{
		return this.toDate;
	}

	public void setToDate(String toDate)
	{
		this.toDate = toDate;
	}    
}
