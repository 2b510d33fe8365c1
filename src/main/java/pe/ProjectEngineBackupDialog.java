/*
 * Provides the backup's Swing window and its timer: a toolbar with stop, properties and help
 * buttons sits above a read-only log area. The constructor builds the window only when asked, but
 * it always creates the Swing timer, which calls actionPerformed every updateInterval seconds to
 * run the backup's process. actionPerformed checks the event source to tell timer ticks apart from
 * clicks on the three buttons. Both the stop button and closing the window end the whole program
 * through System.exit.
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
import javax.swing.Timer;
import javax.swing.UIManager;

public class ProjectEngineBackupDialog extends JFrame 
    implements ActionListener {
  
    /**
     * Frame size in pixels, set even when no window is shown.
     */
    private final static int WIDTH = 500;
    private final static int HEIGHT = 290;

    private JButton cancelButton = null;
    private JButton remotePropButton = null;
    private JButton helpButton = null;
    private JTextArea logWindow = null;
  
    private Timer timer = null;
    private ProjectEngineBackup projectEngineBackup;
    /**
     * The base title is kept so displayNoUsers can rebuild the title without piling up earlier
     * counts.
     */
    private String dialogTitle = "";

    static {
        // Runs once when the class loads, before any frame is built, so every component takes the
        // system look and feel; if that fails, the default stays.
        try {
            // Use LookAndFeel for the system
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {//cannot set look and feel, accept system default
        }
    }

    /**
     *Constructor
     */
    public ProjectEngineBackupDialog(ProjectEngineBackup projectEngineBackup, String title, int updateInterval, boolean visibleGui) {
        setTitle(title);
        dialogTitle = title;
        this.projectEngineBackup = projectEngineBackup;
        setSize(WIDTH, HEIGHT);
        // Without a GUI no components exist and logWindow stays null, so setLogText does nothing.
        if (visibleGui) {
            createGUI();
            addWindowListener(new WindowEventHandler());
            setVisible(true);
        }
        // The delay is in milliseconds, so an interval of 30 gives 30000. A Swing Timer repeats by
        // default; with an interval of zero or less it is never started, and only the caller's
        // first backup runs.
        timer = new Timer(updateInterval * 1000, this);
        if (updateInterval>0)
            timer.start();
    }

    /**
     *Set the log message to the logWindow
     */
    public void setLogText(String msg) {
        // Replaces the area's text, so only the latest message is visible.
        if (logWindow != null)
            logWindow.setText(msg);
    }

    /**
     * Display number of users on the ProjectEngineBackup window
     */
    public void displayNoUsers(int noUsers) {
        // For example, with base title T and 3 users, the frame title becomes "T  No users
        // connected: 3".
        setTitle(dialogTitle + "  No users connected: " + noUsers);
        repaint();
    }

    /**
     * Perform action when an event is triggered,
     * e.g. a button is pushed or the timer
     *@param  ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        
        // Check if the event is a timer event
        if (src==timer) {
            // Timer ticks run on the Swing event thread; any Throwable from the backup is
            // swallowed so the timer and window stay alive.
            if (projectEngineBackup != null) {
                // Perform the backup
                try {
                    projectEngineBackup.process();
                }
                catch (Throwable e) {
                }				
            }
        }
        
        // Cancel button pushed
        if (src == cancelButton) {
            // Any answer other than OK, including closing the confirm box, leaves the program
            // running.
            if (JOptionPane.showConfirmDialog(this, "This will stop Project Engine Backup, are you sure?",
                    "Information", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                return;
            setVisible(false);
            System.exit(0);
        }
        
        // Remote Server Properties pushed
        if (src == remotePropButton) {
            // Edits the same properties file the backup reads, but settings are read only at
            // startup, which is why the restart notice follows.
            RemoteServerPropertiesDialog propertiesDialog = new RemoteServerPropertiesDialog(this,
                    "settings/backup.properties", null);
            propertiesDialog.showDialog();
            if (propertiesDialog.closedOk()) {
                // Uses the error-styled message box with an "Information" title.
                errorDialog("Information", "The Project Engine Backup application needs to be restarted before changes are used");
            }
        }
        
        // Help button pushed
        if (src == helpButton) {
            Runtime rt = Runtime.getRuntime();
            try {
                // Starts the Windows explorer process on a help path relative to the working
                // directory; if it cannot start, the error is ignored.
                rt.exec(new String[] {"explorer", "help\\Backup Readme.pdf"});
            }
            catch (Exception e) {
                // Could not open the help file
            }
        }

        
    }

    /**
     * Inner class for window events
     */
    class WindowEventHandler extends WindowAdapter {
        /**
         * Closing the frame ends the program rather than just hiding the window.
         */
        public void windowClosing(WindowEvent e) {
            setVisible(false);
            System.exit(0);
        } 
    } 

    /**
     * Create the GUI
     */
    private void createGUI() {
        getContentPane().setLayout(new BorderLayout());
        JToolBar toolbar = createToolBar(Color.white);
        // Icon paths are relative to the working directory; ImageIcon gives an empty image instead
        // of throwing when a file is missing.
        ImageIcon taskRedIcon = new ImageIcon("icons/red.gif");
        setIconImage(taskRedIcon.getImage());
        logWindow = new JTextArea("");
        logWindow.setEditable(false);
        JScrollPane logWindowScrollPane = new JScrollPane(logWindow);
        logWindowScrollPane.setSize(500,250);
        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(logWindowScrollPane, BorderLayout.CENTER);

    }

    private JToolBar createToolBar(Color bc) {
        JToolBar toolbar = new JToolBar();
        toolbar.setBackground(bc);
        toolbar.setFloatable(false);
        cancelButton = createButton(this, "Stop Server", "icons/logout.gif", bc);
        remotePropButton= createButton(this, "Remote Server Properties", "icons/remoteprop.gif", bc);
        helpButton = createButton(this, "Help", "icons/help.gif", bc);

        toolbar.add(cancelButton);
        toolbar.add(remotePropButton);
        toolbar.add(helpButton);

        return toolbar;
    }

    private JButton createButton(Container parent,
                String toolTip, String filename, Color bc) {
        ImageIcon icon = new ImageIcon(filename);
        JButton b = new JButton(icon);

        b.setToolTipText(toolTip);
        b.setMargin(new Insets(2, 5, 2, 5));
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setBorderPainted(false);
        b.setBackground(bc);
        // parent must implement ActionListener, or the cast throws ClassCastException; every call
        // here passes this frame.
        b.addActionListener((ActionListener)parent);
        return b;
    }

    /**
     * Places a label compLabWidth wide and 20 high at (x, y), with the list just to its right;
     * setBounds only takes effect in a container without a layout manager. With x 10 and
     * compLabWidth 80, the list starts at 90.
     */
    private UnitJList createUnitList(Container container, String compName, int x, int y, int compLabWidth,
                        int compWidth, int compHeight, boolean addScrollbar) {
        JLabel lab = new JLabel(compName, SwingConstants.LEFT);
        lab.setBounds(x, y, compLabWidth, 20);
        if (container!=null) 
            container.add(lab);

        UnitJList unitList = new UnitJList();
        if (addScrollbar) {
            JScrollPane scrollPaneUnitList = new JScrollPane(unitList);
            scrollPaneUnitList.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPaneUnitList.setBounds(x + compLabWidth, y, compWidth, compHeight); 
            container.add(scrollPaneUnitList);
        }
        else {
            unitList.setBounds(x + compLabWidth, y, compWidth, compHeight); 
            if (container!=null) 
               container.add(unitList);
        }
        return unitList;
    }

    private JTextArea createTextArea(Container container, int x, int y,
                        int compWidth, int compHeight) {
        // Read-only, word-wrapped area in the frame's font, sized by setBounds rather than by its
        // row and column counts.
        JTextArea inputTextArea = new JTextArea(1,1);
        inputTextArea.setLineWrap(true);
        inputTextArea.setWrapStyleWord(true);
        inputTextArea.setFont(this.getFont());
        inputTextArea.setEditable(false);
        inputTextArea.setBackground(Color.white);
        inputTextArea.setBounds(x, y, compWidth, compHeight);
        container.add(inputTextArea);
        return inputTextArea;
    }

    private void fillChoice(XMLContainer xmlAlias, Choice c, String aliasName, String table, String field) {
        c.removeAll();
        // Keys are numbered from 1 and read until getAttribute returns null or 999 entries have
        // been added: aliasName "a", table "t" and field "f" give a.t.1.f, then a.t.2.f, and so
        // on.
        int n = 1;
        while (n < 1000) {
            String val = xmlAlias.getAttribute(aliasName + "." + table + "." + Integer.toString(n) + "." + field);
            if (val == null)
                break;
            c.addItem(val);
            n++;		
        }
    }

    /**
     * title is the dialog title and message is the message.
     */
    private void errorDialog(String title, String message) {
        // The message box is positioned relative to this frame.
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

}
