/*
 * Shows a status report below a root task as a seven-column table of per-date counts of started,
 * completed and late tasks with running totals, and can turn it into a line chart.
 * updateReportDialog loads the getStatusReport service response for rootTaskId into xmlContainer
 * and keeps its status_report instance paths. The table model and createChartData both read
 * attributes through those paths. The root task can be changed with setReportTask or restored from
 * a settings string under the root_task_id key, and the chart button is added to the inherited
 * toolbar once createGUI has built it.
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

public class StatusList extends ReportList {
	private XMLContainer xmlContainer;
	private Vector taskListInstances;
	private String rootTaskId;
	private JButton lineChartButton;


	public StatusList(ProjectClient projectClient, String rootTaskId) {
		super(projectClient, "id_status_list");
		this.rootTaskId = rootTaskId;
		showReportList();
	}
	public StatusList(ProjectClient projectClient, String rootTaskId,String settings) {
		super(projectClient, "id_status_list");
		this.rootTaskId = rootTaskId;
		showReportList(settings);
	}
	public boolean initReportDialog() {
		// Starts with an empty list so the table model reports zero rows before any data is
		// loaded.
		taskListInstances = new Vector();
		return true;
	}

	public boolean updateReportDialog() {
		return updateReportListData();
	}

	public Color getReportColor() {
		return new Color(240, 230, 240);
	}
	/**
	 * API to receive mouse click events from a JTable. Does nothing for reports
	 */
	public void mouseClicked(MouseEvent e) {
	}
	protected TableModel createTableModel() {
		try {
			TableModel dataModel;
			dataModel = new AbstractTableModel() {
				public String getColumnName(int column) {
					switch (column) {
						case 0 : return translate("id_date");
						case 1 : return translate("id_nr_started");
						case 2 : return translate("id_nr_completed");
						case 3 : return translate("id_nr_completed_Late");
						case 4 : return translate("id_tot_nr_started");
						case 5 : return translate("id_tot_nr_completed");
						case 6 : return translate("id_tot_nr_completed_Late");
					}
					return "";
				}
				public int getColumnCount() {
					return 7;
				}
				public int getRowCount()
				{
					// One row per status_report instance; cell values are read from the XML on
					// each call rather than copied.
					return taskListInstances.size();
				}
				public Object getValueAt(int row, int col) {
					String childPath = (String) taskListInstances.elementAt(row);
					switch (col) {
						// Each row path plus a field name gives the attribute, such as
						// path.started for column 1; only the date is converted for display.
						case 0 : return convertDate(xmlContainer.getAttribute(childPath + ".date"));
						case 1 : return xmlContainer.getAttribute(childPath + ".started");
						case 2 : return xmlContainer.getAttribute(childPath + ".completed");
						case 3 : return xmlContainer.getAttribute(childPath + ".completed_late");
						case 4 : return xmlContainer.getAttribute(childPath + ".tot_started");
						case 5 : return xmlContainer.getAttribute(childPath + ".tot_completed");
						case 6 : return xmlContainer.getAttribute(childPath + ".tot_completed_late");
					}
					return "";
				}
			};
			return dataModel;
		} catch (Exception e) {
			projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}



	private boolean updateReportListData() {
		// A fresh container on each load drops the data from any previous root task.
		xmlContainer = new XMLContainer();
		xmlResponse = projectClient.client.callService("getStatusReport", rootTaskId);
	if (!projectClient.responseOk(xmlResponse)) {
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}
		xmlContainer.addXMLString(xmlResponse);
		taskListInstances = xmlContainer.getInstanceComponents("status_report");
		return true;
	}

	public boolean canShowReport() {
		return true;
	}
	public void showReport() {
		showReport("status_report.xsl");
	}

	public void setSettings(String settings) {
		Properties p = parseSettings(settings);
		// Only root_task_id is read; a settings string without it leaves rootTaskId null.
		rootTaskId = p.getProperty("root_task_id");
	}
	public String getSettings() {
		Properties p = new Properties();
		p.put("root_task_id", rootTaskId);
		return createSettings(p);
	}

	public boolean canShowReportTask() {
		return true;
	}
	public void showReportTask() {
		projectClient.expandTreeNode(rootTaskId);
	}
	/**
	 * The root task changes, and data is reloaded under a wait cursor, only when the selection
	 * dialog was closed with OK.
	 */
	public void setReportTask() {
		TaskSelectionDialog dialog = new TaskSelectionDialog(projectClient, rootTaskId);
		dialog.showDialog();
		// if ok, reload the data for the selected task
		if (dialog.closedOk()) {
			rootTaskId= dialog.getSelectedTaskId();
			projectClient.setWaitCursor();
			updateDialog();
			projectClient.setNormalCursor();
		}
	}

     /**
      * create data for chart
      */
	private ChartDataContainer createChartData() {
		  ChartDataContainer chartDataContainer = new ChartDataContainer();
		  // For each row, six values are added with the row's date as category and the translated
		  // column name as series. Example: a row dated d whose started attribute is "3" adds 3.0
		  // under d in the started series.
		  for (int row = 0; row < reportList.getRowCount(); row++) { // loop over all rows
			String childPath = (String) taskListInstances.elementAt(row);
			String groupFieldValue = xmlContainer.getAttribute(childPath + ".started");
			String yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			double value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_nr_started"), value);

            groupFieldValue = xmlContainer.getAttribute(childPath + ".completed");
			yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_nr_completed"), value);
            groupFieldValue = xmlContainer.getAttribute(childPath + ".completed_late");
			yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_nr_completed_Late"), value);

  		    groupFieldValue = xmlContainer.getAttribute(childPath + ".tot_started");
			yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_tot_nr_started"), value);
            groupFieldValue = xmlContainer.getAttribute(childPath + ".tot_completed");
			yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_tot_nr_completed"), value);
            groupFieldValue = xmlContainer.getAttribute(childPath + ".tot_completed_late");
			yaxisFieldValue = xmlContainer.getAttribute(childPath + ".date");
			value = PEUtil.string2Double(groupFieldValue);
			chartDataContainer.addValue(yaxisFieldValue, projectClient.translate("id_tot_nr_completed_Late"), value);

		}
		return chartDataContainer;
	    }



	/**
	 * performed the toolbar actions
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		reportList.getSelectedRows();
		reportList.getSelectedRowCount();

		// Only the line chart button is handled here; every event is still passed to the
		// superclass for the inherited toolbar buttons.
		if (src == lineChartButton) {
			 ChartDataContainer chartData = createChartData();
			 String chartName = projectClient.translate("id_status_list")+" - "+projectClient.translate("id_line_chart");
			 // The chart is added to projectClient as a separate report, titled from the report
			 // name and the chart name.
			 ChartView chart = new ChartView(projectClient, chartData,chartName, projectClient.translate("id_count"),projectClient.translate("id_date"), ChartView.CHART_TYPE_LINE);
             projectClient.addReport(chartName, chart);
		}

		super.actionPerformed(e);
	}

	/**
	 * change the toolbar
	 */
	private void modifyToolBar(Color bg) {
		// line chart
		lineChartButton = createButton(this, "id_line_chart", "icons/linechartsmall.gif", bg);
		// toolBar is the inherited toolbar, so this runs only after super.createGUI has built it.
		toolBar.addSeparator();
		toolBar.add(lineChartButton);
	}

	protected void createGUI() {
		super.createGUI();
		try {
			 modifyToolBar(Color.white);
			 reportList.updateUI();
         } catch (Exception e) {
    	}

	}


}
