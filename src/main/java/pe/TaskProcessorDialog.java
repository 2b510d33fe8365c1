package pe;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

//--------------------------------------------------------------------
/**
* Main window for the task processor
*/
public class TaskProcessorDialog extends JFrame implements ActionListener
{
  private static final int WIDTH = 500;
  private static final int HEIGHT = 290;
  private JButton cancelButton = null;
  private JButton remotePropButton = null;
  private JButton helpButton = null;
  private JTextArea logWindow = null;
  private Client remoteServer;

  private Timer timer = null;
  private TaskProcessor taskProcessor;

  private String dialogTitle = "";

  /**
   * This runs once, before any frame is built, so all windows use the system look and feel. If it
   * fails, the default look and feel stays.
   */
  static
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    { }
  }

  //--------------------------------------------------------------------
  public TaskProcessorDialog(TaskProcessor taskProcessor, String title,
        int updateInterval, boolean visibleGui, Client remoteServer)
  {
    setTitle(title);
    dialogTitle = title;
    this.taskProcessor =  taskProcessor;
    this.remoteServer = remoteServer;
    setSize(WIDTH,HEIGHT);
    // In hidden mode no components are made, so logWindow stays null and setLogText does nothing.
    // The timer still runs.
    if (visibleGui)
    {
      createGUI();
      // add listener for window
      addWindowListener(new WindowEventHandler());
      // show dialog
      setVisible(true);
    }
    // The timer is created even for an interval of 0 or less, so it is never null, but it is only
    // started for positive intervals. The interval is given in seconds, e.g. 30 becomes 30000 ms.
    timer = new Timer(updateInterval*1000, this);
    if (updateInterval > 0)
    {
      timer.start();
    }
  }
  //---------------------------------------------------------------------
  public void setLogText(String text)
  {
    if (logWindow != null)
    {
      logWindow.setText(text);
    }
  }
  //---------------------------------------------------------------------
  public void displayNoUsers(int noUsers)
  {
    // The title is rebuilt from the stored dialogTitle, so repeated calls replace the count
    // instead of stacking it.
    setTitle(dialogTitle+"  No users connected: "+noUsers);
    repaint();
  }
  //---------------------------------------------------------------------
  /**
  * Handle button events
  */
  public void actionPerformed(ActionEvent e)
  {
    // get the source of the event
    Object src = e.getSource();
    // The Swing timer fires on the event dispatch thread, so the window does not respond while a
    // poll runs. The server version is checked before every poll.
    if (src == timer)
    {
      if (taskProcessor != null)
      {
        try
        {
          String productVersion = getProductVersionFromServer(taskProcessor.getRemoteServer());
          // Only "com" allows processing. A failed version call returns null and is logged the
          // same way as a wrong edition.
          if ("com".equals(productVersion))
          {
            taskProcessor.process();
          }
          else
          {
            taskProcessor.flowLog("The Task Processor can only be used with the Commonware edition. Make sure that the connected server is running");
          }
        }
        // ignore errors and wait for the next update
        catch (Throwable exc)
        {
        }
      }
    }
    if (src == cancelButton)
    { // shut down the server
      // Only an explicit OK stops the program. Cancel or closing the confirm box keeps it
      // running.
      if (JOptionPane.showConfirmDialog(this,
                                        "This will stop the Task Processor, are you sure?"
                                        , "Stop Server", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
      {
        return;
      }
      setVisible(false);
      System.exit(0);
    }
    if (src == remotePropButton)
    { // remote properties
      RemoteServerPropertiesDialog propertiesDialog = new RemoteServerPropertiesDialog(this, "settings/task_processor.properties", remoteServer);
      propertiesDialog.showDialog();
      // A restart is needed because the properties are read only once, in initServer().
      if (propertiesDialog.closedOk()) errorDialog("Information", "The Task Processor needs to be restarted before changes are used");
    }
    if (src == helpButton)
    { // open pdf help
      Runtime r = Runtime.getRuntime();
      try
      {
        // This depends on the Windows explorer command. A failure to launch it is ignored.
        r.exec(new String[] {"explorer", PEUtil.getDataRootPath()+"help/Project Engine Server.pdf"});
      }
      catch (Exception exc)
      {

      }
    }
  }

  //---------------------------------------------------------------------
  /**
  * Handles actions for the dialog in that the X is used to close window
  */
  class WindowEventHandler extends WindowAdapter
  {
    /**
     * Closing the window ends the whole process without asking for confirmation.
     */
    public void windowClosing(WindowEvent e)
    {
      setVisible(false);
      System.exit(0);
    }
  }

  //---------------------------------------------------------------------
  /**
  * Place all items in the dialog
  */
  private void createGUI()
  {
    getContentPane().setLayout(new BorderLayout());

    // toolbar for buttons
    JToolBar tb = createToolBar(Color.white);

    // set icon
    ImageIcon taskRedIcon = new ImageIcon("icons/gear_red_small.png");
    setIconImage(taskRedIcon.getImage());

    logWindow = new JTextArea("");
    logWindow.setEditable(false);
    // scroll pane
    JScrollPane logWindowScrollPane = new JScrollPane(logWindow);
    logWindowScrollPane.setSize(500, 250);
    // add tool bar
    getContentPane().add(tb, BorderLayout.NORTH);
    getContentPane().add(logWindowScrollPane, BorderLayout.CENTER);
  }

  /**
  * Creates a new tool bar
  * @param bg backgroundcolor for tool bar
  * @return JToolBar
  */
  private JToolBar createToolBar(Color bg)
  {
    JToolBar toolBar = new JToolBar();
    toolBar.setBackground(bg);
    toolBar.setFloatable(false);

    cancelButton = createButton(this, "Stop Server", "icons/logout.png", bg);
    cancelButton.setText("Stop");
    remotePropButton = createButton(this, "Remote Server Properties", "icons/prop2.png", bg);
    remotePropButton.setText("Properties");
    helpButton = createButton(this, "Task Processor Instructions", "icons/pdf.png", bg);
    helpButton.setText("Instructions");

    toolBar.add(cancelButton);
    toolBar.add(remotePropButton);
    toolBar.add(helpButton);

    return toolBar;
  }

  /**
  * Creates a new button
  * @param parent the action listener for the button
  */
  private JButton createButton(java.awt.Container parent, String label, String iconFilename, Color bg)
  {
    ImageIcon icon = new ImageIcon(iconFilename);
    JButton button = new JButton(icon);
    button.setToolTipText(label);
    button.setMargin(new Insets(2,5,2,5));
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setBorderPainted(false);
    button.setBackground(bg);
    // The parent must implement ActionListener, otherwise this cast throws ClassCastException.
    button.addActionListener((ActionListener) parent);
    return button;
  }

  /**
  * Create a list control with units
  * @param parent component to place the list in
  * @param label the label on the list
  */
  private UnitJList createUnitList(java.awt.Container parent, String label, int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar)
  {
    JLabel nameLabel = new JLabel(label, JLabel.LEFT);
    nameLabel.setBounds(x,y,widthLabel,20);
    // parent may be null only when scrollbar is false; the scroll pane branch adds to parent
    // unconditionally.
    if (parent != null) parent.add(nameLabel);
    UnitJList t = new UnitJList();
    if (scrollbar)
    {
      JScrollPane sp = new JScrollPane(t);
      sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      sp.setBounds(x+widthLabel,y,widthTextField,height);
      parent.add(sp);
    }
    else
    {
      t.setBounds(x+widthLabel,y,widthTextField,height);
      if (parent != null) parent.add(t);
    }
    return t;
  }

  /**
  * Create a text area control
  * @param parent component to place the area in
  */
  private JTextArea createTextArea(java.awt.Container parent, int x, int y, int width, int height)
  {
    JTextArea t = new JTextArea(1,1);
    t.setLineWrap(true);
    t.setWrapStyleWord(true);
    t.setFont(this.getFont());
    t.setEditable(false);
    t.setBackground(Color.white);
    t.setBounds(x,y,width,height);
    parent.add(t);
    return t;
  }

  /**
  * Fill the choice with the values from the xml
  * @param xmlContainer contains a string with XML data
  * @param c the Choice object
  * @param table the name of the table node i.e. unit_table
  * @param element the the name of the node i.e. unit
  * @param attribute the attribute name to read i.e. type
  */

  private void fillChoice(XMLContainer xmlContainer, Choice c,
                          String table, String element, String attribute)
  {
    // The choice is cleared first so that refilling does not duplicate entries.
    c.removeAll();
    // Indices are one-based and capped at 999. The loop stops at the first missing attribute, e.g.
    // after reading "unit_table.unit.3.type" when index 4 is absent.
    for (int i = 1; i<1000; i++)
    {
      String text = xmlContainer.getAttribute(table+"."+element+"."+Integer.toString(i)+"."+attribute);
      if (text == null) return;
      c.addItem(text);
    }
  }

  /**
  * Show an error dialog
  * @param title the title for the dialog
  * @param text the text to show
  */
  private void errorDialog(String title, String text)
  {
    JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
  }

 /**
 * Requests the product version of the connected server using the
 * getProductVersion service call.
 * @return "com" if the connected server is a Commonware server, the returned
 * version otherwise, or null if the call failed.
 */
  private String getProductVersionFromServer(Client client)
  {
    // The raw response is returned on success and null on failure.
    String response = client.callService("getProductVersion");
    if (!PEUtil.responseOk(response))
    {
      return null;
    }
    return response;
  }
}
