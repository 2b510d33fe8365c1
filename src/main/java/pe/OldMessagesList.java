/*
 * Lists older messages from the getOldMessages service in a three-column table: creator, date and
 * a shortened message text. The data changes only when ReportList calls updateReportDialog,
 * because nothing here polls or announces new messages. Double-clicking a row opens that message's
 * dialog, and a toolbar button starts a new message.
 */
package pe;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class OldMessagesList extends ReportList
{
    private XMLContainer xmlContainer;
   
    private Vector messageListInstances;
    private Unit unitTree;
    private JButton addMessageButton;

    public OldMessagesList(ProjectClient projectClient)
    {
    	// Title key shared with the new-message list.
    	super(projectClient, "id_new_messages");
		showReportList();
    }
   
    public boolean initReportDialog()
    {
        messageListInstances = new Vector();
        xmlContainer = new XMLContainer();
        unitTree = projectClient.unitTree;

        // The creator column looks names up in the unit tree, so initialisation reports failure
        // without one.
        if(unitTree == null)
            return false;
        
        return true;
    }
    
    public boolean updateReportDialog()
    {
        return updateMessageListData();
    }

    public Color getReportColor()
    {
        return new Color(240,230,230);
    }
    
    public void mouseClicked(MouseEvent e) 
	{
		if(e.getClickCount() == 2)
		{
			// rowAtPoint gives -1 for a click outside any row.
			int row = reportList.rowAtPoint(e.getPoint());

			if(row < 0)
				return;

			String path = (String)messageListInstances.elementAt(row);
			String id = xmlContainer.getAttribute(path + ".id");
			
			// Passes true where the new-message list passes false for the same call.
			if(id != null)
				projectClient.showInstantMessageDialog(id, unitTree, true, null);
		}
	}
    
    protected TableModel createTableModel()
    {
	    try
	    {
	        TableModel dataModel =
	            new AbstractTableModel()
	            {
	                public String getColumnName(int column)
	                {
	                    switch(column)
	                    {
	                        case 0:
	                            return translate("id_created_by");
	                        case 1:
	                            return translate("id_updated_date");
	                        case 2:
	                            return translate("id_message");
	                        default:
	                            return "";
	                    }
	                }
	
	                public int getColumnCount()
	                {
	                    return 3;
	                }
	
	                public int getRowCount()
	                {
	                    return messageListInstances.size();
	                }
	
	                public Object getValueAt(int row, int col)
	                {
	                    String path = (String)messageListInstances.elementAt(row);
	                    
	                    switch(col)
	                    {
	                        case 0:
	                            // created_by is an id looked up in the unit tree; an unknown id
	                            // shows an empty name.
	                            Unit u = unitTree.findUnit(xmlContainer.getAttribute(path + ".created_by"));
	                            if(u != null)
	                            	return u.name;
	                            else
	                            	return "";
	                           
	                        case 1:
	                            return convertDate(xmlContainer.getAttribute(path + ".updated_date"));
	                            
	                        case 2:
	                        	// Shortened to 40 characters and flattened to one line so each
	                        	// message fits a single table row.
	                        	String display = PEUtil.truncateText(xmlContainer.getAttribute(path + ".message"), 40);
	                            
	                            display = display.replace('\n', ' ');
	                            return display;
	                            
	                        default:
	                            return "";
	                    }
	                }
	            };
	            
	        return dataModel;
	    }
	    catch(Exception e)
	    {
	        projectClient.errorLog("Exception=" + e.getMessage());
			e.printStackTrace();
	        return null;
	    }
    }
    
    
    /**
     * Rebuilds the container and row paths from the reply, keeping no baseline; on a failed
     * response the previous rows stay.
     */
    private boolean updateMessageListData()
    {
        xmlResponse = projectClient.client.callService("getOldMessages");

        if(!projectClient.responseOk(xmlResponse))
        {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            return false;
        }

	    xmlContainer = new XMLContainer();
        xmlContainer.addXMLString(xmlResponse);

        messageListInstances = xmlContainer.getInstanceComponents("message_list");
        
        return true;
    }
    
    public boolean canShowReport()
    {
        return true;
    }

    public void showReport()
    {
        showReport("message_list_report.xsl");
    }
    
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        
        // A fresh GUID serves as the id of a new message; every event then also reaches the
        // superclass.
        if(src == addMessageButton)
        	projectClient.showInstantMessageDialog(PEUtil.createGUID(), unitTree, false, null);
        	
        super.actionPerformed(e);
    }
    
    private void modifyToolBar(Color bg)
    {
	    addMessageButton = createButton(this, "id_new_message", "icons/message_small.png", bg);
	    toolBar.add(addMessageButton);
    }
    
    /**
     * The toolbar exists only after super.createGUI, so the extra button is added afterwards and
     * the table UI refreshed.
     */
    protected void createGUI()
    {
        super.createGUI();
        
		try
	    {
	       	modifyToolBar(Color.white);
	       	reportList.updateUI();
	    }
	    catch(Exception e)
	    {
	        projectClient.errorLog("Exception=" + e.getMessage());
	        e.printStackTrace();
	    }
    }
}
