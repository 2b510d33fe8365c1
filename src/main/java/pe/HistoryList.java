/*
 * Report list that shows recent task history as title, resource and date rows. initReportDialog
 * fetches the user tree with "getUsers" so the resource column can turn updated_by ids into names.
 * updateHistoryListData fetches "getHistoryList" for the configured count and replaces the
 * container and the row paths, which the table model reads on each cell request. Each row is a
 * child of history_list whose first component is the task element.
 */
package pe;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class HistoryList extends ReportList
{
	private XMLContainer	xmlContainer;
	private Vector			historyListInstances; // list of instances of historyList component
	private Unit			unitTree;
	/**
	 * Number of entries requested from the service, kept as a string; it is read from the
	 * no_history_tasks property with a default of "20".
	 */
	private String			noHistoryTasks = "20";

	public HistoryList(ProjectClient projectClient)
	{
		super(projectClient, "id_history_list");
		showReportList();
	}

	public boolean initReportDialog()
	{
		// An empty container and list give the table model something to read before the first
		// update.
		historyListInstances = new Vector();
		xmlContainer = new XMLContainer();
		String response = projectClient.client.callService("getUsers");
		if (!projectClient.responseOk(response))
		{
			projectClient.errorLog(translate("id_err_service_failed"), response);
			return false;
		}
		unitTree = new Unit(response);
		simpleDate = new SimpleDateFormat( translate("datetime_format"));
		simpleSqlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		noHistoryTasks = projectClient.properties.getProperty("no_history_tasks", "20");
		return true;
	}

	public boolean updateReportDialog() { return updateHistoryListData(); }
	public Color getReportColor() {
		return new Color(240, 230, 230);
	}

	/**
	 * The row index selects a history_list child, and that child's first component holds the task.
	 * An entry whose id is "0" opens no dialog.
	 */
	public void viewRow(int row)
	{
		String childPath = (String) historyListInstances.elementAt(row);
		Vector historyInstances = xmlContainer.getInstanceComponents(childPath);
		String taskPath = (String) historyInstances.elementAt(0);
		String updatedDate = xmlContainer.getAttribute(taskPath + ".updated_date");
		String id = xmlContainer.getAttribute(taskPath + ".id");
		if (id.equals("0"))
		{
			// A task with id 0 can't be viewed
			return;
		}
		TaskDialog taskDialog = new TaskDialog(projectClient, id, -1, updatedDate);
		taskDialog.showDialog();
	}

	protected TableModel createTableModel()
	{
		try
		{
			TableModel dataModel = new AbstractTableModel()
			{
				public String getColumnName(int column)
				{
					switch(column)
					{
					case 0 :	return translate("id_title");	
					case 1 :	return translate("id_resource");
					case 2 :	return translate("id_date");
					default :	return "";
					}
				}
	
				public int getColumnCount()
				{
					return 3;
				}
	
				public int getRowCount()
				{
					return historyListInstances.size();
				}
	
				// The row path and task path are looked up again on every call instead of being
				// cached, so the values always follow the current xmlContainer.
				public Object getValueAt(int row, int col)
				{
					String childPath = (String) historyListInstances.elementAt(row);
					Vector historyInstances = xmlContainer.getInstanceComponents(childPath);
					String taskPath = (String) historyInstances.elementAt(0);
	
					switch (col)
					{
					case 0 : return xmlContainer.getAttribute(taskPath + ".title");
					case 1 : 
						{
							// updated_by is resolved against the user tree; an id with no matching
							// unit shows an empty string.
							Unit u = unitTree.findUnit(xmlContainer.getAttribute(taskPath + ".updated_by"));
							if (u != null)
								return u.name;
							else
								return "";
						}
					case 2 : return convertDateTime(xmlContainer.getAttribute(taskPath + ".updated_date"));
					default : return "";
					}
				}
			};
	
			return dataModel;
		}
		catch(Exception e)
		{ 
			projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The container and row list are replaced only when the service answer is OK, so a failed call
	 * leaves the previous rows in place.
	 */
	private boolean updateHistoryListData()
	{
		xmlResponse = projectClient.client.callService("getHistoryList", noHistoryTasks);
		
		if (!projectClient.responseOk(xmlResponse))
		{
			projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
			return false;
		}
		xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xmlResponse);
		historyListInstances = xmlContainer.getInstanceComponents("history_list");
		return true;
	}

	public boolean canShowReport() { return true; }

	public void showReport() { showReport("history_list_report.xsl"); }

	public void setSettings(String settings)
	{
		Properties p = parseSettings(settings);
		// When the settings string has no no_history_tasks entry, the field becomes null.
		noHistoryTasks = p.getProperty("no_history_tasks");
	}
	public String getSettings()
	{
		Properties p = new Properties();
		
		p.put("no_history_tasks", noHistoryTasks);
		
		return createSettings(p);
	}
	public boolean canShowProperties() { return true; }
	public boolean showProperties()
	{
		HistoryPropertiesDialog dialog = new HistoryPropertiesDialog(projectClient);
		dialog.showDialog();
		// After OK, the count is read again from the properties and the model is rebuilt. The new
		// count only reaches the server on the next updateHistoryListData call.
		if (dialog.closedOk())
		{
			// settings in properties may have changed...
			noHistoryTasks = projectClient.properties.getProperty("no_history_tasks", "20");
			reportList.setModel(createTableModel());
			
			return true;
		}
		return false;
	}

}
