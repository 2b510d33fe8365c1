/*
 * Shows a fixed-size dialog holding an HTML message, with either Yes and No buttons or a single Ok
 * button in a toolbar, and an info or delete icon. Text from setMessage and setInformationMessage
 * builds up in one HTML string until the dialog is dismissed. The buttons, the keyboard shortcuts
 * and closing the window all go through the same handling. Each records a yes or no answer, clears
 * the buffered text and hides the dialog. With a modal dialog, the caller calls showDialog, which
 * blocks, and then reads getResponse.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class MessageDialog extends JDialog implements ActionListener
{
    /**
     * Fixed dialog size in pixels; centerDialog uses getSize, so setSize must run before it, as
     * both full constructors do.
     */
    private static final int WIDTH = 420;
    private static final int HEIGHT = 280;
    private JEditorPane textArea;
    private JButton okButton;
    private JButton yesButton;
    private JButton noButton;
    /**
     * Used for centering and for translating tooltip keys; when null the dialog keeps its default
     * location and buttons get no tooltip.
     */
    private ProjectClient projectClient;
	private boolean yesno;
	private boolean deleteIcon = false;
    /**
     * Written by every dismiss path and read by getResponse after the dialog is hidden.
     */
    private boolean yesResponse = false;
    /**
     * Accumulated HTML, starting from an opening html tag and reset to it on every dismissal so
     * the next showing starts empty.
     */
    private String message = "<html>";
    /**
     * Last text appended, used to skip an immediate repeat of the same message.
     */
    private String oldMessage = "";
    
    public MessageDialog(ProjectClient projectClient, Dialog parent, boolean yesno)
    {
    	this(projectClient, parent, yesno, true, false);
    }

    public MessageDialog(ProjectClient projectClient, Dialog parent, boolean yesno,
    					 boolean modal)
    {
    	this(projectClient, parent, yesno, modal, false);
    }

	/**
	 * Stores yesno and deleteIcon before createGUI runs, because the toolbar picks its buttons
	 * from yesno and the main panel picks its icon from deleteIcon; the shorter constructors
	 * delegate here with modal true and deleteIcon false.
	 */
	public MessageDialog(ProjectClient projectClient, Dialog parent, 
						 boolean yesno, boolean modal, boolean deleteIcon)
	{
		super(parent, modal);
		
		this.projectClient = projectClient;
		this.yesno = yesno;
		this.deleteIcon = deleteIcon;
		setSize(WIDTH, HEIGHT);
		centerDialog();
		setResizable(false);
		addWindowListener(new WindowEventHandler());
		createGUI();
	}
	
    public MessageDialog(ProjectClient projectClient, Frame parent, boolean yesno)
    {
    	this(projectClient, parent, yesno, true, false);
    }

    public MessageDialog(ProjectClient projectClient, Frame parent, boolean yesno,
    					 boolean modal)
    {
    	this(projectClient, parent, yesno, modal, false);
    }

	/**
	 * Same setup as the Dialog-owner constructor, for a Frame owner.
	 */
	public MessageDialog(ProjectClient projectClient, Frame parent, 
						 boolean yesno, boolean modal, boolean deleteIcon)
	{
		super(parent, modal);
		
		this.projectClient = projectClient;
		this.yesno = yesno;
		this.deleteIcon = deleteIcon;
		setSize(WIDTH, HEIGHT);
		centerDialog();
		setResizable(false);
		addWindowListener(new WindowEventHandler());
		createGUI();
	}
	
    /**
     * For a modal dialog setVisible blocks until a dismiss path hides it, so getResponse can be
     * read as soon as this returns.
     */
    public void showDialog()
    {
        setVisible(true);
    }

	/**
	 * Centers over the client window, e.g. client x=100, width=1000 gives x = 100 + (1000 - 420) /
	 * 2 = 390; negative offsets occur when the client is smaller than the dialog.
	 */
	public void centerDialog()
	{
		if(projectClient != null)
		{
			Rectangle r = projectClient.getBounds();
			
			setLocation(r.x + (r.width - getSize().width)/2,
						r.y + (r.height - getSize().height)/2);
		}			
	}

    public boolean getResponse()
    {
        return yesResponse;
    }

    /**
     * Appends a styled div and re-renders the whole buffer, e.g. "A" then "B" yields "<html><div
     * ...>A</div><div ...>B</div>", while "A" twice in a row adds it only once.
     */
    public void setMessage(String newMessage)
    {
        if(oldMessage.equals(newMessage))
            return;
            
        message += "<div style=\"font-family:arial;font-size:12pt;font-weight:bold\">" +
        		   newMessage + "</div>";
        
        textArea.setText(message);
        oldMessage = newMessage;
    }


    /**
     * Appends exactly as setMessage does, sharing its buffer and duplicate check.
     */
    public void setInformationMessage(String newMessage)
    {
        if(oldMessage.equals(newMessage))
            return;
            
        message += "<div style=\"font-family:arial;font-size:12pt;font-weight:bold\">" +
        		   newMessage + "</div>";
        
        textArea.setText(message);
        oldMessage = newMessage;
    }

    /**
     * Buttons are matched by event source and shortcuts by command string; Ok and Yes set the
     * answer to true, No and Cancel (Escape) set it false, and each branch clears the buffer and
     * hides the dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
    	String actionCommand = e.getActionCommand();
    	
        if(e.getSource() == okButton || actionCommand.equals("Ok"))
        {
			yesResponse = true;
            message = "<html>";
            oldMessage = "";
			setVisible(false);
        }

        if(e.getSource() == yesButton || 
        	actionCommand.equals("Ok") || actionCommand.equals("Yes"))
        {
			yesResponse = true;
            message = "<html>";
            oldMessage = "";
			setVisible(false);
        }

        if(e.getSource() == noButton ||
        	actionCommand.equals("Cancel") || actionCommand.equals("No"))
        {
			yesResponse = false;
            message = "<html>";
            oldMessage = "";
			setVisible(false);
        }
    }
	
	/**
	 * Closing the window from its frame counts as a negative answer and clears the buffer like the
	 * No button.
	 */
	class WindowEventHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent e) 
		{
			yesResponse = false;
            message = "<html>";
            oldMessage = "";
			setVisible(false);
		}
	}

    private void createGUI()
	{
		getContentPane().setLayout(new BorderLayout());

		JToolBar tb = createToolBar(Color.white);
		JPanel panel = createMainPanel(Color.white);

		getContentPane().add(tb, BorderLayout.NORTH);
		getContentPane().add(panel, BorderLayout.CENTER);
		
		// The final true argument fires each shortcut on key release rather than on press.
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		KeyStroke yes = KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK, true);
		KeyStroke no = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK, true);
		KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK, true);

		// Registered on the root pane for any focused descendant, so shortcuts work wherever focus
		// is; all four are registered whether the dialog shows Yes/No or Ok.
		rootPane.registerKeyboardAction(this, "Cancel", cancel,
						    			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
						    			
		rootPane.registerKeyboardAction(this, "Ok", ok,
						    			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		rootPane.registerKeyboardAction(this, "Yes", yes,
						    			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
						    			
		rootPane.registerKeyboardAction(this, "No", no,
						    			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
	}

	private JPanel createMainPanel(Color bg)
	{
		// Null layout: icon and text area are placed with absolute bounds chosen to fit the fixed
		// dialog size.
		JPanel mainPanel = new JPanel(null);
		String iconPath = "icons/info.png";

		mainPanel.setBackground(bg);

		if(deleteIcon)
			iconPath = "icons/delete_large.png";

		// ImageIcon with a String loads a file path, here relative to the process working
		// directory.
		ImageIcon picture = new ImageIcon(iconPath);
		JLabel pictureLabel = new JLabel(picture);
		
		pictureLabel.setBounds(10, 10, 128, 128);
		mainPanel.add(pictureLabel);
		
		// Keeps the editor pane rather than its scroll pane so setMessage can replace its HTML.
		textArea = createTextArea(mainPanel, 150, 10, 250, 180);

		return mainPanel;
	}

	private JToolBar createToolBar(Color bg)
	{
		JToolBar toolBar = new JToolBar();

		toolBar.setBackground(bg);
		toolBar.setFloatable(false);
		
		// Only the buttons for the chosen mode are created; the others stay null, so their source
		// comparisons in actionPerformed never match.
		if(yesno)
		{
			yesButton = createButton(this, "id_yes", "icons/ok.png", bg);
			noButton = createButton(this, "id_no", "icons/cancel.png", bg);
			toolBar.add(yesButton);
			toolBar.add(noButton);
		}
		else
		{
			okButton = createButton(this, "id_ok", "icons/ok.png", bg);
			toolBar.add(okButton);
		}
		
		return toolBar;
	}

    /**
     * The label is a translation key used only for the tooltip, since the button shows just its
     * icon; parent must implement ActionListener, and each caller here passes the dialog itself.
     */
    private JButton createButton(Container parent, String label,
								 String iconFilename, Color bg)
    {
        ImageIcon icon = new ImageIcon(iconFilename);
        JButton button = new JButton(icon);

        if(projectClient != null)
	        button.setToolTipText(projectClient.translate(label));
	        
		button.setMargin(new Insets(2, 5, 2, 5));
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setBorderPainted(false);
		button.setBackground(bg);
		
		Border empty = BorderFactory.createEmptyBorder(2,5,2,5);
		
		button.setBorder(empty);
        button.addActionListener((ActionListener)parent);
        
        return button;
    }

    private JEditorPane createTextArea(Container parent,
                                       int x, int y, int width, int height)
    {
        JEditorPane t = new JEditorPane();

        t.setEditable(false);
        t.setBackground(Color.white);
        // HTML content type makes the div styles from setMessage render as fonts.
        t.setContentType("text/html");

        JScrollPane sp =
                new JScrollPane(t);

		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
        // The scroll pane, not the editor, gets the bounds and joins the parent, so long messages
        // scroll inside the fixed area.
        sp.setBounds(x, y, width, height);

        parent.add(sp);
        return t;
    }
}
