/*
 * A Swing window for viewing and editing a file as plain text, read and written as UTF-8, with a
 * File menu (Open, Save, Exit) and a toolbar with Save and Exit buttons. The constructor builds
 * the GUI and then loads the file if one is given. Every menu item and button reports to
 * actionPerformed, which dispatches on the event source. The editedFilename field is the state
 * they share: Open replaces it and Save writes to it. Save writes the file first and then checks
 * it with XMLContainer, so text that fails the check is still written.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.UIManager;

// ==================================================================================
// This class is a simple text editor with the purpose of viewing and editing xml files
// The editor writes and opens files encoded in utf-8 format
// ==================================================================================
public class XmlEditor extends JFrame implements ActionListener {

	/**
	 * Used for the frame size, and with 40 taken off, for the scroll pane height.
	 */
	private static final int WIDTH = 600;
	private static final int HEIGHT = 400;
	
    private JButton saveButton;
    private JButton cancelButton;
    
	private JTextArea editWindow;
	/**
	 * Stays null until a file is given or chosen, and while it is null Save does nothing.
	 */
	private String editedFilename = null;
	private MenuItem openItem;
	private MenuItem saveItem;
	private MenuItem exitItem;

	static {
		try {
	    	// Runs once when the class loads, before any frame exists; if it fails, the exception
	    	// is swallowed and the default look and feel stays.
	    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {}		
	}
	
	// -------------------------------------------------------------------------------------------
	// Constructor, opens the given file if a filename is supplied
	// -------------------------------------------------------------------------------------------
	public XmlEditor(String filename) {
		if (filename == null) {
			setTitle("Project Engine XML Editor");
		}
		else {
			setTitle("Project Engine XML Editor - " + filename);
		}
		// Stored even if the load below fails, so a later Save writes the window text to this
		// path.
		editedFilename = filename;
		
        setSize(WIDTH, HEIGHT);
		// Must run before the load, because setEditText writes into editWindow, which createGUI
		// creates.
		createGUI();

		if (filename != null) {
			String text = loadXMLFile(filename);
			if (text == null) {
				errorDialog("Error", "Failed to open file");
			}
			else {
				setEditText(text);
			}
		}
		
		addWindowListener(new XmlEditor.WindowEventHandler());
		setVisible(true);
	}
	
	// -------------------------------------------------------------------------------------------
	// main function
	// -------------------------------------------------------------------------------------------
	public static void main(String args[]) 
	{
		// Only exactly one argument opens a file; no arguments, or two or more, start an empty
		// editor.
		if (args.length == 1) {
			new XmlEditor(args[0]);
		}
		else {
			new XmlEditor(null);			
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// Get an filename to open
	// -------------------------------------------------------------------------------------------
	private String getFilename()
	{
		JFileChooser fc = new JFileChooser();
        
		ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("xml");
        filter.setDescription("XML");
        fc.setFileFilter(filter);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// Select the file to open
		int returnVal = fc.showOpenDialog(this);
		// Cancelling or closing the chooser returns null, which the caller treats as "do nothing".
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return null;

		File file = fc.getSelectedFile();
		String filename = file.getPath();
		if (filename == null) {
			return null;
		}
		
		return filename;
	}

	// -------------------------------------------------------------------------------------------
	// Load xml file into string
	// -------------------------------------------------------------------------------------------
	public String loadXMLFile(String filename) 
	{
		// Read the entire file into a string
		File file = new File(filename);
		// The byte length sizes the char buffer, and UTF-8 never decodes to more chars than bytes;
		// for example, a 10-byte file with two 2-byte characters yields 8 chars and len becomes 8.
		// A missing file has length 0, but the stream open below then throws, so the result is
		// null.
		int len = (int)file.length();
		char chars[] = new char[len];
		try {
			BufferedReader inStream;
	        inStream = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
			try {
				len = inStream.read(chars);
			}
			finally {
				inStream.close();
			}
			// Only the len characters actually read are kept, dropping the unused tail of the
			// buffer.
			return new String(chars, 0, len);
		}
		catch (Exception e) {
			// Any failure to open, decode or read gives null, and callers show an error dialog for
			// it.
			return null;
		}
	}
	
	// -------------------------------------------------------------------------------------------
	// Write edit window content to file
	// -------------------------------------------------------------------------------------------
	public boolean saveXMLFile(String filename, String xml) 
	{
		try {
			// The false flag truncates any existing file instead of appending to it.
			FileOutputStream outStream = new FileOutputStream(filename, false);
			try {
				outStream.write(xml.getBytes("UTF-8"));
			}
			finally {
				outStream.close();
			}
		}
		catch (Exception e) {
			// A write failure shows an error dialog and returns false.
			errorDialog("Error", "Failed to save file");
			return false;
		}

		// Create a new xml container and verify the xml file
		XMLContainer xmlContainer = new XMLContainer();
		// Re-reads the saved file; null means it is well formed, otherwise the text describes the
		// problem.
		String error = xmlContainer.validateXMLFile(filename);
		if (error != null) {
			errorDialog("Error", "The file was saved but is not a well-formed xml file: " + error);
			// Returns false even though the bytes are already on disk.
			return false;
		}

		return true;
	}

	// -------------------------------------------------------------------------------------------
	// Set text in the edit window    
	// -------------------------------------------------------------------------------------------
	public void setEditText(String text)
	{
		editWindow.setText(text);
	}
	
	// -------------------------------------------------------------------------------------------
	// Handle events
	// -------------------------------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// The menu item and the toolbar button both end the whole process, not just this window.
		if (src == cancelButton || src == exitItem) {
			setVisible(false);
			System.exit(0);
		}
		// The boolean result is ignored, because saveXMLFile already shows its own error dialogs.
		if ((src == saveButton || src == saveItem) && editedFilename != null) {
			saveXMLFile(editedFilename, editWindow.getText());
		}
		if (src == openItem) {
			String filename = getFilename();
			if (filename == null) {
				return;
			}
			
			// The title and path change before the load, so if the load fails, Save targets the
			// new path while the old text is still shown.
			setTitle("Project Engine XML Editor - " + filename);
			editedFilename = filename;

			// Read the entire file into a string
			String text = loadXMLFile(filename);
			if (text == null) {
				errorDialog("Error", "Failed to open file");
			}
			else {
				setEditText(text);
			}
		}
	}
    
	// window events handler
	class WindowEventHandler extends WindowAdapter 
	{
		/**
		 * Closing the window exits the JVM, the same as the Exit menu item and the Exit button.
		 */
		public void windowClosing(WindowEvent evt) 
		{
			setVisible(false);
			System.exit(0);
		}
	}

	// -------------------------------------------------------------------------------------------
	// Create all the gui components of the dialog
	// -------------------------------------------------------------------------------------------
	private void createGUI()
	{
		getContentPane().setLayout(new BorderLayout());

		// Creates and wires saveButton and cancelButton with this frame as their listener.
		JToolBar toolBar = createToolBar(Color.white);
		createMenu();
		
		ImageIcon taskRedIcon = new ImageIcon("icons/red.gif");
		setIconImage(taskRedIcon.getImage());
		
		// Create the text editing panel
		editWindow = new JTextArea("");
		JScrollPane windowScrollPane = new JScrollPane(editWindow);
		// BorderLayout sizes the centre component itself, so it fills the space below the toolbar.
		windowScrollPane.setSize(WIDTH, HEIGHT-40);
		
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(windowScrollPane, BorderLayout.CENTER);
	}

	// Menu
	public void createMenu()
	{
		// An AWT MenuBar installed with setMenuBar, so its items send AWT ActionEvents to
		// actionPerformed.
		java.awt.MenuBar menu = new java.awt.MenuBar();
		Menu fileMenu = new java.awt.Menu("File");
	
		openItem = new MenuItem("Open...");
		openItem.addActionListener(this);
		fileMenu.add(openItem);
		saveItem = new MenuItem("Save");
		saveItem.addActionListener(this);
		fileMenu.add(saveItem);
		exitItem = new MenuItem("Exit");
		exitItem.addActionListener(this);
		fileMenu.add(exitItem);
		menu.add(fileMenu);
		setMenuBar(menu);
   }
   
    // Tool bar buttons
    private JToolBar createToolBar(Color color)
    {
    	// Create the toolbar
    	JToolBar toolBar  = new JToolBar();
    	toolBar.setBackground(color);
    	toolBar.setFloatable(false);

		// The text appears only as a tooltip, because the button is built from the icon alone.
		saveButton = createButton(this, "Save", "icons/save.png", color);
		cancelButton = createButton(this, "Exit", "icons/cancel.png", color);
		
		toolBar.add(saveButton);
		toolBar.add(cancelButton);		
    	
    	return toolBar;
    }
    
    // Tool bar button
    private JButton createButton(Container parent, String text, String iconname, Color color)
    {
        ImageIcon icon = new ImageIcon(iconname);
        JButton button = new JButton(icon);
        button.setToolTipText(text);
        button.setMargin(new Insets(2,5,2,5));
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setBorderPainted(false);
        button.setBackground(color);
        // The parent must implement ActionListener, or this cast throws ClassCastException; here
        // it is always this frame.
        button.addActionListener((ActionListener)parent);
        
        return button;
    }
    
	/**
	 * Builds a read-only, word-wrapped area using this frame's font, gives it fixed bounds and
	 * adds it to the given parent.
	 */
	private JTextArea createTextArea(Container parent, int x, int y, int w, int h)
	{
		JTextArea textArea = new JTextArea(1, 1);

		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(getFont());
		textArea.setEditable(false);
		textArea.setBackground(Color.white);
		textArea.setBounds(x, y, w, h);
		parent.add(textArea);

		return textArea;
	}
	
    private void errorDialog(String title, String message)
    {
    	// Shows a modal error box centred on this frame and blocks until the user dismisses it.
    	JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }

}
