/*
 * Shows a modal Swing login dialog: the user picks or types a user name, enters a password, and
 * the password is checked through the parent's client with the "checkPassword" service. The
 * constructor only sizes and positions the window, so showDialog must run before anything else,
 * because it builds the components through createGUI, and createLoginPanel fills the user list
 * through populateUsers. showDialog may log in without showing the window, either with a single
 * user and an empty password or with a password stored in the properties. The caller then reads
 * getUserId, getPassword and isSwitchOnOffLine; an empty user id means the login was cancelled.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * A modal dialog window that is used to let the user login to the system.
 */
public class LoginDialog extends JDialog implements ActionListener {
	
	/**
	 * Initial size of the dialog window.
	 */
	private static final int WIDTH = 401;
	private static final int HEIGHT = 290;
	private JComboBox nameChoice;
	private JPasswordField passwordTextField;
	private JButton okButton;
	private JButton cancelButton;
	private JButton offlineButton;
	private JButton onlineButton;
	/**
	 * Parent frame that supplies the client connection, the properties, translations and error
	 * dialogs; its loginName is set after each successful login.
	 */
	private ProjectClient projectClient;
	/**
	 * Stays empty after cancel, Escape or closing the window, which is how callers tell a
	 * cancelled login from a successful one.
	 */
	private String userId = "";
	private String userName = "";
	private Vector userUnits = null;
	/**
	 * Set by either the offline or the online button; only one of them exists, chosen by the
	 * connection state when the toolbar was built.
	 */
	private boolean switchOnOffLine = false;
	
	/**
	 * Construct a modal dialog window.
	 * 
	 * @param parent The parent frame of the dialog window.
	 */
	public LoginDialog(ProjectClient parent) {
		// Modal, so setVisible(true) in showDialog blocks until actionPerformed or the window
		// handler hides the dialog; updateTitleBar replaces the empty title.
		super(parent, "", true);
		projectClient = parent;
		updateTitleBar();
		// Set the size of the dialog window
		setSize(WIDTH, HEIGHT);
		// Put the position in the center of the parent window
	    Rectangle r = parent.getBounds();
	    // Centres on the parent, e.g. parent x=100, width=801 gives 100+(801-401)/2 = 300.
	    setLocation(r.x+(r.width-getSize().width)/2,r.y+(r.height-getSize().height)/2);
	    // Fix size
	    setResizable(false);
	    // Handle closing of the window and the initial focus
		addWindowListener(new WindowEventHandler());
	}
	
	private void updateTitleBar() {
		// The title reflects the connection state only when the dialog is constructed.
		if (projectClient.client.isOnLine()) {
			setTitle(translate("id_login_dialog") + "  " + translate("id_online"));			
		}
		else {
			setTitle(translate("id_login_dialog") + "  " + translate("id_offline"));			
		}
	}
	
	/**
	 * Open the modal dialog window.
	 * 
	 */
	public void showDialog() {
		// Create the graphical components of the dialog
		createGUI(projectClient);
		// Check if we should skip the login dialog - if only one user exists
		Object item = nameChoice.getSelectedItem();
		// Only a combo box filled by populateUsers holds OptionItems; the fallback editable combo
		// holds a plain String, so this shortcut needs a successful user fetch and exactly one
		// user.
		if (item instanceof OptionItem && nameChoice.getItemCount() == 1) {
			OptionItem optionItem = (OptionItem)item;
			userName = optionItem.getVisibleText();
			userId = (String)optionItem.getValue();
			// Tries an empty password, so a single user without a password logs in silently.
			projectClient.client.setPassword(userId, "");
			// Test login to the server
			String response = projectClient.client.callService("checkPassword");
			// Login ok?
			if (response.equals("0")) {
				passwordTextField.setText("");
				projectClient.loginName = userName;
				// Returns without calling setVisible, so the dialog never appears and userId keeps
				// the single user's id.
				return;
			}
		}
		// Read password from the properties?
		String password = projectClient.properties.getProperty("login_dialog.password");
		// A stored password is applied without calling checkPassword, and only when a user entry
		// from the server is selected.
		if (password != null && item instanceof OptionItem) {
			OptionItem optionItem = (OptionItem)item;
			userName = optionItem.getVisibleText();
			userId = (String)optionItem.getValue();
			projectClient.client.setPassword(userId, password);
			// Filled in so that getPassword returns the stored password to the caller.
			passwordTextField.setText(password);
			projectClient.loginName = userName;
			return;
		}
		// Open the dialog
		setVisible(true);
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return passwordTextField.getText();
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Reached by the Ok button or by the Enter and Ctrl+O keystrokes, which were registered
		// with the action command "Ok".
		if (src == okButton || "Ok".equals(e.getActionCommand())) {
			// Get the id of the selected user
			Object item = nameChoice.getSelectedItem();
			if (item instanceof OptionItem) {
				OptionItem optionItem = (OptionItem)item;
				userName = optionItem.getVisibleText();
				userId = (String)optionItem.getValue();
			}
			else {
				// A typed user name - look up its id
				userName = (String)item;
				userId = getUserIdFromName(userName);
				if (userId == null) {
					// The lookup has already shown an error; the dialog stays open so the user can
					// retry.
					return;
				}
			}
			projectClient.client.setPassword(userId, getPassword());
			String response = projectClient.client.callService("checkPassword");
			// Login failed?
			if (!response.equals("0")) {
				// The dialog stays visible after a failed check so the user can correct the
				// password.
				projectClient.errorModalDialog(translate("id_err_login_failed"), response, this);
				return;
			}
			// Save user id and user name
			projectClient.properties.setProperty("login_dialog.last_user_id", userId);
			projectClient.properties.setProperty("login_dialog.last_user_name", userName);
			projectClient.loginName = userName;
			setVisible(false);
		}
		if (src == cancelButton || "Cancel".equals(e.getActionCommand())) {
			// An empty id tells the caller that the login was cancelled.
			userId = "";
			setVisible(false);
		}
		if (src == offlineButton) {
			// Both buttons set the same flag; the caller knows the current mode and therefore
			// which switch was asked for.
			setSwitchOnOffLine(true);
			setVisible(false);
		}
		if (src == onlineButton) {
			setSwitchOnOffLine(true);
			setVisible(false);
		}
	}
	
	class WindowEventHandler extends WindowAdapter {
		
		public void windowClosing(WindowEvent e) {
			// Closing the window frame counts as cancel.
			userId = "";
			setVisible(false);
		}
		
		public void windowOpened(WindowEvent e) {
			// Focus goes to the password because the user is usually preselected already.
			passwordTextField.requestFocusInWindow();
		}
	}
	
	private void createGUI(ProjectClient projectClient) {
	    // JDialog components
		getContentPane().setLayout(new BorderLayout());
		JToolBar toolBar = createToolBar(Color.white);
		JPanel loginPanel = createLoginPanel(Color.white);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(loginPanel, BorderLayout.CENTER);
		// ESC
		KeyStroke cancel = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		// These bindings work while focus is anywhere inside the login panel; the command strings
		// must match those tested in actionPerformed.
		loginPanel.registerKeyboardAction(this, "Cancel", cancel, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Enter
		KeyStroke ok = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
		loginPanel.registerKeyboardAction(this, "Ok", ok, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// CTRL+O
		KeyStroke ctrlOk = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK, true);
		loginPanel.registerKeyboardAction(this, "Ok", ctrlOk, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}
	
	private JToolBar createToolBar(Color bgColor) {
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bgColor);
		toolBar.setFloatable(false);
	    // Add standard buttons to the tool bar
		okButton = createButton(this, "id_ok", "icons/ok.png", bgColor);
		cancelButton = createButton(this, "id_cancel", "icons/cancel.png", bgColor);
		toolBar.add(okButton);
		toolBar.add(cancelButton);
		// For product version "per" neither button is created, so offlineButton and onlineButton
		// stay null and never match an event source.
		if (!"per".equals(projectClient.getProductVersion())) {
			if (projectClient.client.isOnLine()) {
				offlineButton = createButton(this, "id_work_offline", "icons/gear_red.png", bgColor);
				toolBar.add(offlineButton);
			}
			else {
				onlineButton = createButton(this, "id_work_online", "icons/gear_green.png", bgColor);
				toolBar.add(onlineButton);
			}
		}
		return toolBar;
	}
	
	private JPanel createLoginPanel(Color bg) {
		// JPanel
	    JPanel loginPanel = new JPanel(null);
	    loginPanel.setBackground(bg);
	    // JLabel
	    ImageIcon picture = new ImageIcon("icons/loginbar.png");
	    JLabel pictureLabel = new JLabel(picture);
	    pictureLabel.setBounds(0, 0, 395, 44);
	    loginPanel.add(pictureLabel);
	    // JLabel + JComboBox
	    ImageIcon usersIcon = new ImageIcon("icons/users.png");
	    JLabel nameLabel = new JLabel(translate("id_user"), usersIcon, SwingConstants.LEFT);
	    nameLabel.setBounds(50, 80, 110, 32);
	    loginPanel.add(nameLabel);
	    nameChoice = new JComboBox();
	    nameChoice.setBounds(170, 86, 160, 20);
	    loginPanel.add(nameChoice);
	    // JLabel + JTextField (password)
	    ImageIcon keyIcon = new ImageIcon("icons/key.png");
	    JLabel passwordLabel = new JLabel(translate("id_password"), keyIcon, SwingConstants.LEFT);
	    passwordLabel.setBounds(50, 120, 110, 32);
	    loginPanel.add(passwordLabel);
	    passwordTextField = new JPasswordField();
	    passwordTextField.setBounds(170, 126, 160, 20);
	    loginPanel.add(passwordTextField);
	    passwordTextField.addActionListener(this);
	    // JLabel (password info - only shown the first time)
		String firstTime = projectClient.properties.getProperty("project_client.first_time", "yes");
	    if (firstTime.equals("yes")) {
		    JLabel infoLabel = new JLabel(translate("id_first_password"));
		    infoLabel.setBounds(50, 170, 300, 20);
		    loginPanel.add(infoLabel);
	    }
	    // Fill the combo box with user names
	    // Reset the password before fetching the users
		projectClient.client.setPassword("", "");
	    String lastUserId = projectClient.properties.getProperty("login_dialog.last_user_id", "");
	    // If the user list can't be fetched, the combo becomes editable with one String: the last
	    // user name, or "Administrator" by default; Ok then resolves the typed name to an id.
	    if (!populateUsers(lastUserId)) {
	    	String lastUserName = projectClient.properties.getProperty("login_dialog.last_user_name", "Administrator");
	    	nameChoice.removeAllItems();
	    	nameChoice.addItem(lastUserName);
	    	nameChoice.setEditable(true);
	    }
		return loginPanel;
	}
	
	private JButton createButton(Container parent, String label, String iconFilename, Color bgColor) {
		// Create button
    	ImageIcon icon = new ImageIcon(iconFilename);
    	JButton button = new JButton(icon);
    	// ToolTips
    	button.setToolTipText(translate(label));
    	button.setMargin(new Insets(2, 5, 2, 5));
    	button.setVerticalTextPosition(SwingConstants.BOTTOM);
    	button.setHorizontalTextPosition(SwingConstants.CENTER);
    	button.setBorderPainted(false);
    	button.setBackground(bgColor);
		Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
	    button.setBorder(empty);
	    // Action listener
	    button.addActionListener((ActionListener)parent);
		return button;
	}	
	
	/**
	 * Places a label at x,y and the list directly to its right at x+widthLabel; the label is only
	 * added when parent is not null.
	 */
	private UnitJList createUnitList(Container parent, String label, int x, int y, int widthLabel, int widthTextField, int height, boolean scrollbar) {
		// JLabel
		JLabel nameLabel = new JLabel(translate(label), SwingConstants.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null) {
			parent.add(nameLabel);
		}
		// JList	    
		UnitJList unitList = new UnitJList();
		if (scrollbar) {
			// Put the JList in a scrollpane
			JScrollPane sp = new JScrollPane(unitList);
			sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setBounds(x + widthLabel, y, widthTextField, height);
			parent.add(sp);
		}
		else {
			unitList.setBounds(x + widthLabel, y, widthTextField, height);
			if (parent != null) {
				parent.add(unitList);
			}
		}
		return unitList;
	}
	
	private void fillChoice(XMLContainer xmlContainer, JComboBox comboBox, String table, String element, String attribute) {
		comboBox.removeAllItems();
		String text;
		// Reads numbered attributes such as table.element.1.attribute, then .2 and so on up to
		// 999, stopping at the first missing index.
		for (int i=1; i < 1000; i++) {
			text = xmlContainer.getAttribute(table + "." + element + "." + Integer.toString(i) + "." + attribute);
			if (text == null)
				break;
			comboBox.addItem(text);
		}
	}	

	protected String translate(String id) {
		return projectClient.translate(id);
	}

	private boolean populateUsers(String lastUserId) {
		String response = projectClient.client.callService("getUsers");				
		// On a failed response the combo box is left unchanged and false makes the caller use the
		// editable fallback.
		if (!PEUtil.responseOk(response)) {
			return false;
		}
		Unit unitTree = new Unit(response);
		nameChoice.removeAllItems();
		userUnits = unitTree.getUsers();
		OptionItem item;
		User unit;
		for (int i=0; i < userUnits.size(); i++) {
			unit = (User)userUnits.elementAt(i);
			// Each entry shows the user's toString text and carries the user id as its value,
			// which actionPerformed and showDialog read back.
			item = new OptionItem(unit.toString(), unit.id);
			nameChoice.addItem(item);
			if (unit.id.equals(lastUserId)) {
				// If no id matches lastUserId, the combo box keeps its default selection.
				nameChoice.setSelectedIndex(i);
			}
		}
		return true;
	}
	
	private String getUserIdFromName(String userName) {
		String response = projectClient.client.callService("getUserIdFromName", userName);				
		if (!PEUtil.responseOk(response)) {
			projectClient.errorModalDialog(translate("id_err_fetch_users"), response, this);
			return null;
		}
		// On success the service response is the user id itself.
		return response;
	}

	public boolean isSwitchOnOffLine() {
		return switchOnOffLine;
	}

	public void setSwitchOnOffLine(boolean switchOnOffLine) {
		this.switchOnOffLine = switchOnOffLine;
	}
	
}
