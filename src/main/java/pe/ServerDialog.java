/*
 * Builds the server's console window: a frame with a toolbar whose buttons send their clicks back
 * to this class's actionPerformed, and a read-only log area that callers refresh through
 * setLogText. A stop request comes from the Stop button after confirmation, or from closing the
 * window, and both go to ProjectEngineServer.stopServer with an empty argument array. The
 * properties buttons open editor dialogs, and when one closes with OK the user is told a restart
 * is needed. The remote properties button is created only when the server's product version is not
 * "pro", so remotePropButton can stay null.
 */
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/*
 * Console window of the Project Engine Server, showing the log and a toolbar
 * to stop the server and edit its properties.
 */
public class ServerDialog extends JFrame implements ActionListener {
    /**
     * The frame is 500 by 290; the log scroll pane is given HEIGHT minus 40, so 500 by 250.
     */
    private static final int WIDTH = 500;
    private static final int HEIGHT = 290;

    /**
     * All four are created in createToolBar, and actionPerformed matches the event source against
     * them by identity; when remotePropButton is null its comparison never matches a real source.
     */
    private JButton cancelButton = null, propButton = null, remotePropButton = null, 
            helpButton = null;
    private JTextArea logWindow = null;
    private Services service;
    private Client remoteServer = null;
    private ProjectEngineServer server;
    /**
     * The base title is kept apart so displayNoUsers rebuilds the title from it each time instead
     * of appending to the previous count.
     */
    private String dialogTitle = "";

    static { 
        // Runs once when the class loads, before any window is built, so all components use the
        // platform look and feel; if that fails, Swing's default stays in place.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {}
    }
    
    /**
     * Fields are assigned before createGUI because createToolBar reads the server's product
     * version; the frame is made visible only after its contents are added.
     */
    public ServerDialog(ProjectEngineServer server, String title, Services service, 
            Client remoteServer) {
        super();
        this.setTitle(title);
        this.dialogTitle = title;
        this.service = service;
        this.server = server;
        this.remoteServer = remoteServer;
        setSize(WIDTH, HEIGHT);        
        createGUI();
        addWindowListener(new WindowEventHandler());
        setVisible(true);
    }
    
    /**
     * Replaces the whole log text rather than appending to it; the null check guards a call made
     * before createGUI has built the area.
     */
    public void setLogText(String text)
    {
        if(logWindow != null)
            logWindow.setText(text);
    }
    
    /**
     * For example, title "Server" and 3 give "Server  No users connected: 3".
     */
    public void displayNoUsers(int noUsers)
    {
        setTitle(dialogTitle + "  No users connected: " + noUsers);
        repaint();
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        
        // Anything other than OK returns early; on OK the stop is requested with no arguments.
        if(src == cancelButton) {
            if(JOptionPane.showConfirmDialog(this, "This will stop the server, are you sure?",
                    "Stop Server", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                return;
            ProjectEngineServer.stopServer(new String[0]);
        }
        
        if(src == this.propButton)
        {
            ServerPropertiesDialog propertiesDialog =
                    new ServerPropertiesDialog(this, server, service);
            propertiesDialog.showDialog();
            // closedOk only decides whether to show the notice; nothing here applies the new
            // settings, hence the restart message.
            if(propertiesDialog.closedOk())
                informationDialog("Information", "Project Engine Server needs to be " +
                        "restarted before changes are used");
        }
        
        if(src == this.remotePropButton)
        {
            // The properties file path is relative, so it resolves against the process's working
            // directory.
            RemoteServerPropertiesDialog propertiesDialog =
                    new RemoteServerPropertiesDialog(this,
                    "settings/remote_server.properties", remoteServer);
            propertiesDialog.showDialog();
            if(propertiesDialog.closedOk())
                informationDialog("Information", "Project Engine Server needs to be " +
                        "restarted before changes are used");
        }
        
        if(src == this.helpButton) {
            Runtime r = Runtime.getRuntime();
            try {
                // The document address is passed to explorer as a separate array element, so the
                // space in it is not split into two arguments; any launch failure is ignored.
                String[] commandString = {"explorer", "http://www.vendor.example/help/Server Instructions.pdf"};
                r.exec(commandString);
            } catch(Exception ex) {
            }
        }
    }
    
    // Window Event Handler
    class WindowEventHandler extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the window stops the server just as the Stop button does, but without asking
            // for confirmation.
            ProjectEngineServer.stopServer(new String[0]);
        }
    }
    
    private void createGUI() {
        // Setup layout
        getContentPane().setLayout(new BorderLayout());
        
        // Create toolbar
        JToolBar tb = createToolBar(Color.white);
        
        // Set icon image
        ImageIcon taskRedIcon = new ImageIcon("icons/gear_red_small.png");
        // Icon paths are relative to the working directory; ImageIcon does not throw on a missing
        // file, so the frame simply gets no usable icon image.
        this.setIconImage(taskRedIcon.getImage());
        
        // Setup Log text window
        logWindow = new JTextArea("");
        logWindow.setEditable(false);
        JScrollPane logWindowScrollPane = new JScrollPane(logWindow);
        logWindowScrollPane.setSize(WIDTH, HEIGHT - 40);
        
        getContentPane().add(tb, BorderLayout.NORTH);
        // The log goes in CENTER so it takes all the space left below the NORTH toolbar when the
        // frame is resized.
        getContentPane().add(logWindowScrollPane,BorderLayout.CENTER);
    }
    
    private JToolBar createToolBar(Color bg) {
        JToolBar toolBar = new JToolBar();
        toolBar.setBackground(bg);
        // Not floatable, so the toolbar cannot be dragged out of the frame.
        toolBar.setFloatable(false);
        
        cancelButton = createButton(this, "Stop Server", "icons/logout.png", bg);
        cancelButton.setText("Stop");
        toolBar.add(cancelButton);
        
        propButton = createButton(this, "Properties", "icons/prop.png", bg);
        propButton.setText("Properties");
        toolBar.add(propButton);

        // Calling equals on the literal avoids a NullPointerException if getProductVersion returns
        // null; in that case the Remote button is shown.
        if(!"pro".equals(server.getProductVersion()))
        {
            remotePropButton = createButton(this, "Remote Server Properties",
                    "icons/prop2.png", bg);
            remotePropButton.setText("Remote");
            toolBar.add(remotePropButton);
        }
        
        helpButton = createButton(this, "Server Instructions", "icons/pdf.png", bg);
        helpButton.setText("Instructions");
        toolBar.add(helpButton);
        return toolBar;
    }
  
    /**
     * Gives every toolbar button the same look: icon with the label as tooltip, text below the
     * icon, no border. The parent must implement ActionListener or the cast throws
     * ClassCastException.
     */
    private JButton createButton(Container parent, String label, String iconFilename, Color bg) 
    {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);
        button.setToolTipText(label);
        button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setBorderPainted(false);
        button.setBackground(bg);
        button.addActionListener((ActionListener)parent);
        return button;
    }

    /**
     * Puts a 20-pixel-high label at x and the list at x + widthLabel with absolute bounds, which
     * take effect only under a null layout. With scrollbar true, parent must be non-null, since
     * only the other branch checks it.
     */
    private UnitJList createUnitList(Container parent, String label, int x, int y, 
            int widthLabel, int widthTextField, int height, boolean scrollbar)
    {
        JLabel nameLabel = new JLabel(label, SwingConstants.LEFT);
        nameLabel.setBounds(x, y, widthLabel, 20);
        
        if(parent != null)
            parent.add(nameLabel);
        
        UnitJList t = new UnitJList();
        
        if(scrollbar)
        {
            JScrollPane sp = new JScrollPane(t);
            sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            sp.setBounds(x + widthLabel, y, widthTextField, height);
            parent.add(sp);
        }
        else
        {
            t.setBounds(x + widthLabel, y, widthTextField, height);
            
            if(parent != null)
                parent.add(t);
        }

        return t;
    }
    
    /**
     * Builds a read-only, word-wrapping area in the frame's font at absolute bounds; parent must
     * be non-null.
     */
    private JTextArea createTextArea(Container parent, int x, int y, int width, int height)
    {
        JTextArea t = new JTextArea(1, 1);
        t.setLineWrap(true);
        t.setWrapStyleWord(true);
        t.setFont(this.getFont());
        t.setEditable(false);
        t.setBackground(Color.white);
        t.setBounds(x, y, width, height);
        
        parent.add(t);
        
        return t;
    }
    
    private void fillChoice(XMLContainer xmlContainer, Choice c, String table,
            String element, String attribute)
    {
        // Clears the choice first so repeated fills do not pile up items.
        c.removeAll();
        
        // Looks up table.element.i.attribute for i from 1 up to 999 and stops at the first missing
        // key; for example, table "t", element "e" and attribute "name" try "t.e.1.name" first.
        for(int i=1;i < 1000; i++)
        {
            String text = xmlContainer.getAttribute(table + "." + element + "." +
                    Integer.toString(i) + "." + attribute);
            
            if(text == null)
                break;
            else
                c.addItem(text);
        }
    }
    
    // Help methods
    private void errorDialog(String title, String text)
    {
        // Both helper dialogs are centred on this frame and block until dismissed.
        JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
    }
    
    private void informationDialog(String title, String text)
    {
        JOptionPane.showMessageDialog(this, text, title, JOptionPane.INFORMATION_MESSAGE);
    }    
}
