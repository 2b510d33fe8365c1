/*
 * Lists new messages from the getNewMessages service in a three-column table: creator, date and a
 * shortened message text. A 20-second timer calls updateDialog through actionPerformed, and
 * ReportList then calls updateReportDialog to refresh the list. Each refresh compares the fetched
 * messages with those of the previous refresh. For each id not seen before it may play a sound and
 * opens an instant message dialog. The first refresh only sets this baseline. Double-clicking a
 * row opens that message, and a toolbar button starts a new one.
 */
package pe;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class NewMessagesList extends ReportList
{
    private XMLContainer xmlContainer;
   
    /**
     * XML paths of message instances from the latest fetch; table row indices index directly into
     * this.
     */
    private Vector messageListInstances;
    private Unit unitTree;
    private JButton addMessageButton;
    private Timer timer;
    /**
     * Messages from the previous successful fetch; null until the first one, which sets the
     * baseline without announcing anything.
     */
    private Vector oldMessageList = null;
    /**
     * Stays null when the property disables sound or loading fails, and then no sound plays.
     */
    private AudioClip newMessageSound = null;

    public NewMessagesList(ProjectClient projectClient)
    {
    	super(projectClient, "id_new_messages");

		showReportList();

		// Every tick arrives in actionPerformed with the timer as source.
		timer = new Timer(20000, this);
        timer.start();
    }
   
    public boolean initReportDialog()
    {
        messageListInstances = new Vector();
        xmlContainer = new XMLContainer();
        unitTree = projectClient.unitTree;

        if(unitTree == null)
            return false;

        // The property defaults to "yes" when absent, and the clip is loaded only if not already
        // loaded.
        if(newMessageSound == null &&
        	"yes".equals(projectClient.properties.getProperty("play_new_message_sound","yes")))
        {
        	try
	        {
	        	File file = new File(PEUtil.getDataRootPath() + "sounds/newmessage.wav");
	
		        // Any failure building the URL or clip leaves the sound off rather than failing
		        // initialisation.
		        newMessageSound = Applet.newAudioClip(file.toURL());
	        }
	        catch(Exception e)
	        {
	        	newMessageSound = null;
	        }
        }
        
        return true;
    }
    
    public boolean updateReportDialog()
    {
        return updateListData();
    }

    public Color getReportColor()
    {
        return new Color(240,230,230);
    }
    
    public void mouseClicked(MouseEvent e) 
	{
		if(e.getClickCount() == 2)
		{
			// rowAtPoint gives -1 for a click outside any row, such as below the last one.
			int row = reportList.rowAtPoint(e.getPoint());

			if(row < 0)
				return;

			String path = (String)messageListInstances.elementAt(row);
			String id = xmlContainer.getAttribute(path + ".id");
			
			if(id != null)
				projectClient.showInstantMessageDialog(id, unitTree, false, null);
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
     * The container and row paths are replaced only after the reply passes responseOk; on failure
     * the previous rows and baseline are kept.
     */
    private boolean updateListData()
    {
        xmlResponse = projectClient.client.callService("getNewMessages");

        if(!projectClient.responseOk(xmlResponse))
        {
            projectClient.errorLog(translate("id_err_service_failed"), xmlResponse);
            return false;
        }

	    xmlContainer = new XMLContainer();
        xmlContainer.addXMLString(xmlResponse);

        messageListInstances = xmlContainer.getInstanceComponents("message_list");
        
        Vector newMessageList = getMessagesFromContainer(xmlContainer, messageListInstances);
        // Each unseen id in server order opens its dialog. An announced message joins the
        // working baseline so the next unseen id is found.
        Vector seenMessages = oldMessageList == null ? null : new Vector(oldMessageList);
        // With no baseline, seenMessages is null and findNewMessageId returns null, so the loop is
        // skipped; e.g. baseline [a, b] and fetched [a, c, d] yields c, then d once c is added,
        // then null.
        String newMessageId = findNewMessageId(seenMessages, newMessageList);
        
        while(newMessageId != null)
        {
        	// The sound plays only when no dialog for that id exists yet, so a message whose
        	// dialog is already open does not ring again.
        	if(projectClient.getInstantMessageDialog(newMessageId) == null && 
        	   newMessageSound != null)
        	{
        		newMessageSound.play();	
        	}
        	
        	projectClient.showInstantMessageDialog(newMessageId, unitTree, true, null);
        	
        	seenMessages.add(findMessage(newMessageList, newMessageId));
        	newMessageId = findNewMessageId(seenMessages, newMessageList);
        }

	    // The baseline becomes the full fetched list, so ids that vanished from the server are
	    // forgotten.
	    oldMessageList = newMessageList;
	    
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
        
        // Timer ticks refresh only while the client allows updates; every event is still passed on
        // to the superclass.
        if(src == timer && projectClient.isUpdateEnabled())
        	updateDialog();

        // A fresh GUID serves as the id of a new message.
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

	private Vector getMessagesFromContainer(XMLContainer xmlContainer, Vector messageListInstances)
	{
		Vector messages = new Vector();

		for(int i = 0; i < messageListInstances.size(); i++)
		{
			String path = (String)messageListInstances.elementAt(i);
			InstantMessage im = new InstantMessage(xmlContainer, path);
			
			messages.add(im);
		}

		return messages;
	}

	/**
	 * Returns the id of the first message, in server order, absent from oldMessages, or null when
	 * all are present or there is no baseline.
	 */
	private String findNewMessageId(Vector oldMessages, Vector newMessages)
	{
		if(oldMessages == null)
			return null;
			
		for(int i = 0; i < newMessages.size(); i++)
		{
			InstantMessage newMessage = (InstantMessage)newMessages.elementAt(i);
			InstantMessage oldMessage = findMessage(oldMessages, newMessage.getId());

			if(oldMessage == null)
				return newMessage.getId();
		}

		return null;
	}

	/**
	 * Linear search by id returning null when nothing matches; id must not be null because equals
	 * is called on it.
	 */
	private InstantMessage findMessage(Vector messageList, String id)
	{
		for(int i = 0; i < messageList.size(); i++)
		{
			InstantMessage im = (InstantMessage)messageList.elementAt(i);

			if(id.equals(im.getId()))
				return im;
		}
		
		return null;
	}
    
    /**
     * Stops polling before the superclass stores its properties; the timer field is null
     * afterwards.
     */
    public void storeProperties()
    {
	    timer.stop();
	    timer = null;
	    
	    super.storeProperties();
	}
}
