/*
 * Shows a modal Swing dialog that edits the server's settings/server.properties file under the
 * data root. The constructor only stores references; showDialog sizes and centres the dialog, and
 * createGUI builds a toolbar plus tabbed panels whose fields are placed by absolute bounds.
 * Building the panels ends with loadProperties, which reads the file into the shared Properties
 * object and the fields, then disableFunctions, which syncs the keystore fields with the security
 * mode. Save copies the fields back into that same object, writes the file and closes; closedOk
 * reports whether the save went through. loadProperties must run after every field exists and
 * before storeProperties, which relies on the object it created.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Acts as its own listener: actionPerformed handles the three toolbar buttons and itemStateChanged
 * watches the security-mode combo.
 */
public class ServerPropertiesDialog
	extends JDialog
	implements ActionListener, ItemListener
{
	/**
	 * Fixed pixel size used for centring in initDialog; the dialog is made non-resizable, which
	 * suits the null-layout panels.
	 */
	private static final int WIDTH = 380;
	private static final int HEIGHT = 440;


	
	/**
	 * actionPerformed identifies these by comparing references with the event source.
	 */
	private JButton saveButton;
	private JButton cancelButton;
	private JButton emailButton;
	
	/**
	 * Each field maps to one key of the properties file, read in loadProperties and written in
	 * storeProperties.
	 */
	private JTextField portNumber;
	/**
	 * Its selected index is what gets stored as security_mode (0 no encryption, 1 SSL), so the
	 * item order is part of the file format.
	 */
	private JComboBox securityMode;
	private JComboBox logging;
	private JTextField maxHistoryTasks;
	private JTextField saveInterval;
	private JComboBox visibleGui;
	private JTextField licenseKey;
	
	/**
	 * Enabled only while security mode index 1 is selected; see disableFunctions.
	 */
	private JTextField keystore;
	private JPasswordField keystorePassword;
	
	/**
	 * Used only to centre the dialog in initDialog, so it must be non-null by then.
	 */
	private JFrame parentFrame;
	
	private JComboBox createBackup;
	/**
	 * Editable, so whatever language text is typed is saved, not only the listed entries.
	 */
	private JComboBox language;
	
	private JTextField mailServerAddress;
	private JTextField mailServerEmail;
	private JTextField sendEmailInterval;
	private JTextField mailServerUserId;
	private JPasswordField mailServerPassword;
	private JTextField maxSizeAttachment;
	private JComboBox remoteConnection;
	private JComboBox validateSubtypes;
	private JComboBox loadDatabase;
	private JComboBox saveDatabase;
	private JComboBox directSave;
	/**
	 * Created only when server.isProductVersionEnterpriseScm() is true and null otherwise; load
	 * and store test the same condition before touching it.
	 */
	private JTextField repositoryUrl;
	private JComboBox convertRoleToUser;	
	private JComboBox loginWithName;
	/**
	 * Holds OptionItem entries whose value is the user id saved as task_processor_user.
	 */
	private JComboBox taskProcessorUserId;
	private JTextField incomingMailServerAddress; 
	private JTextField importRootTaskId;
	private JTextField incomingMailServerUserId;
	private JPasswordField incomingMailServerPassword;	
	
	
	/**
	 * Created in loadProperties; because storeProperties writes this same object back, keys the
	 * dialog has no field for are kept on save.
	 */
	private Properties properties;
	
	/**
	 * server decides which tabs and fields exist and supplies the user list; service sends the
	 * test email.
	 */
	private ProjectEngineServer server;
	private Services service;
	
	/**
	 * Set true only by the Save button and cleared again if writing the file fails.
	 */
	protected boolean closeOk = false;
	
	/**
	 * No components exist yet; all fields stay null until showDialog builds the GUI.
	 */
	public ServerPropertiesDialog(JFrame parent, ProjectEngineServer server, Services service)
	{
		// The true flag makes the dialog modal, so setVisible(true) in showDialog blocks until the
		// dialog is hidden.
		super(parent, "", true);
		
		this.parentFrame = parent;
		this.server = server;
		this.service = service;
		
		setTitle("Server Properties");
	}

	/**
	 * Because the dialog is modal, this returns only after the user closes it; callers then read
	 * closedOk.
	 */
	public void showDialog()
	{
		if (!initDialog())
		{
			dispose();
			setVisible(false);
			return;
		}
			
		setVisible(true);
	}
	
	private boolean initDialog()
	{
		setSize(WIDTH, HEIGHT);
		
		// Centres over the parent, e.g. parent x=100, width 800 gives 100 + (800 - 380) / 2 = 310;
		// a parent narrower than 380 at x=0 gives -90, which the clamp below raises to 10.
		Rectangle r = parentFrame.getBounds();
		int x = r.x + (r.width - getSize().width) / 2;
		int y = r.y + (r.height - getSize().height) / 2;
		
		if (x < 10)
			x = 10;
		if (y < 10)
			y = 10;
		
		setLocation(x, y);
		
		setResizable(false);

		// Closing through the window frame disposes without saving and leaves closeOk unchanged.
		addWindowListener(new WindowEventHandler());
		
		// createGUI also reads the properties file, so every initDialog call reloads it.
		createGUI();
		
		return true;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		
		if (src == saveButton)
		{
			// closeOk is set before storing so that storeProperties can clear it if the write
			// fails.
			closeOk = true;
			storeProperties();
			
			dispose();
			setVisible(false);
		}
		
		if (src == cancelButton)
		{
			dispose();
			closeOk = false;
			setVisible(false);
		}
		
		if (src == emailButton)
		{
			// The test uses the values currently typed in the fields, not the saved file, so mail
			// settings can be tried before saving.
			String emailServer = mailServerAddress.getText();
			String emailServerEmail = mailServerEmail.getText();
			String emailServerUserId = mailServerUserId.getText();
			String emailServerPassword = mailServerPassword.getText();
			
			// The input dialog returns null when cancelled; null and empty input both skip
			// sending.
			String toEmail = null;
			try
			{			
				toEmail = JOptionPane.showInputDialog(this, 
						"Send test email to:", "Send Test Email", JOptionPane.QUESTION_MESSAGE);
			}
			catch (Exception ex)
			{
				return;
			}
			
			if (toEmail != null && !"".equals(toEmail))
			{
				// A null response means the mail went out; any other value is the error text shown
				// to the user.
				String response = service.sendTestMail(
						emailServerEmail, toEmail, "Test Email", "Test email from Project Engine Server.",
						emailServer, emailServerUserId, emailServerPassword);
				
				if (response == null)
					informationDialog("Test Email", "Test email was sent without any problems.");
				else
					informationDialog("Test Email", "Send test email failed: " + response);
			}
		}
	}
	
	public boolean closedOk()
	{
		return closeOk;
	}
	
	/**
	 * Missing keys get the defaults given below. If the file cannot be read, an error is shown and
	 * System.exit(0) ends the whole JVM, so callers never see a failure. All fields must already
	 * exist.
	 */
	public void loadProperties()
	{
		try
		{
			FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + "settings/server.properties");
			properties = new Properties();
			properties.load(in);
			in.close();
		}
		catch (Exception e)
		{
			errorDialog("Error", "Failed to load the server.properties file!" + e.getMessage());
			dispose();
			System.exit(0);
		}
		
		
		portNumber.setText(properties.getProperty("port_number", "1234"));
		
		// The stored value is the combo index; text that does not parse becomes 0, No encryption.
		securityMode.setSelectedIndex(string2Int(properties.getProperty("security_mode", "0")));
		
		// For the non-editable combos, a stored value not among the items leaves the selection on
		// the first item added.
		logging.setSelectedItem(properties.getProperty("logging", "on"));
		maxHistoryTasks.setText(properties.getProperty("max_nr_history_tasks", "500"));
		saveInterval.setText(properties.getProperty("save_interval", "600"));
		visibleGui.setSelectedItem(properties.getProperty("visible_gui", "yes"));
		licenseKey.setText(properties.getProperty("license_key", ""));
		
		keystore.setText(properties.getProperty("keystore", "testkeys"));
		keystorePassword.setText(properties.getProperty("keystore_password", "passphrase"));
		
		createBackup.setSelectedItem(properties.getProperty("create_backup", "no"));
		language.setSelectedItem(properties.getProperty("language", "English"));
		
		mailServerAddress.setText(properties.getProperty("mail_server_address", ""));
		mailServerEmail.setText(properties.getProperty("mail_server_email", ""));
		sendEmailInterval.setText(properties.getProperty("send_email_interval", "180"));
		mailServerUserId.setText(properties.getProperty("mail_server_user_id", ""));
		mailServerPassword.setText(properties.getProperty("mail_server_password", ""));
		remoteConnection.setSelectedItem(properties.getProperty("remote_connection", "off"));
		maxSizeAttachment.setText(properties.getProperty("max_size_attachment", "2000000"));
		validateSubtypes.setSelectedItem(properties.getProperty("validate_subtypes", "no"));
		loadDatabase.setSelectedItem(properties.getProperty("load_database", "no"));
		saveDatabase.setSelectedItem(properties.getProperty("save_database", "no"));
		directSave.setSelectedItem(properties.getProperty("direct_save", "no"));
		convertRoleToUser.setSelectedItem(properties.getProperty("convert_role_to_user", "no"));
		loginWithName.setSelectedItem(properties.getProperty("login_with_name", "no"));
		
		// Same guard used when the field is created, since repositoryUrl is null otherwise.
		if (server.isProductVersionEnterpriseScm())
			repositoryUrl.setText(properties.getProperty("repository_url", ""));
		
		incomingMailServerAddress.setText(properties.getProperty("incoming_mail_server_address", ""));
		importRootTaskId.setText(properties.getProperty("import_root_task_id", ""));
		incomingMailServerUserId.setText(properties.getProperty("incoming_mail_server_user_id", ""));
		incomingMailServerPassword.setText(properties.getProperty("incoming_mail_server_password", ""));
		
		// Selects the entry whose value equals the stored id; the empty default matches the blank
		// first entry. If the user list could not be loaded the combo is empty and nothing is
		// selected; with duplicate ids the last match wins.
		String user = properties.getProperty("task_processor_user", "");
		for (int i = 0; i < taskProcessorUserId.getItemCount(); i++)
		{
			OptionItem o = (OptionItem) taskProcessorUserId.getItemAt(i);
			
			if (o.getValue().equals(user))
				taskProcessorUserId.setSelectedIndex(i);
		}
		
	}
	
	
	/**
	 * Every field is copied into the properties loaded earlier, then the file is overwritten.
	 * Without the SCM edition repository_url is not updated, so its loaded value is written back
	 * unchanged.
	 */
	public void storeProperties()
	{
		properties.setProperty("port_number", portNumber.getText());
		// Writes the index, the counterpart of string2Int in loadProperties.
		properties.setProperty("security_mode", int2String(securityMode.getSelectedIndex()));
		properties.setProperty("logging", (String) logging.getSelectedItem());
		properties.setProperty("max_nr_history_tasks", maxHistoryTasks.getText());
		properties.setProperty("save_interval", saveInterval.getText());
		properties.setProperty("visible_gui", (String) visibleGui.getSelectedItem());
		properties.setProperty("license_key", licenseKey.getText());
		
		properties.setProperty("keystore", keystore.getText());
		properties.setProperty("keystore_password", keystorePassword.getText());
		
		properties.setProperty("create_backup", (String) createBackup.getSelectedItem());
		properties.setProperty("language", (String) language.getSelectedItem());
		
		properties.setProperty("mail_server_address", mailServerAddress.getText());
		properties.setProperty("mail_server_email", mailServerEmail.getText());
		properties.setProperty("send_email_interval", sendEmailInterval.getText());
		properties.setProperty("mail_server_user_id", mailServerUserId.getText());
		properties.setProperty("mail_server_password", mailServerPassword.getText());
		properties.setProperty("remote_connection", (String) remoteConnection.getSelectedItem());
		properties.setProperty("max_size_attachment", maxSizeAttachment.getText());
		properties.setProperty("validate_subtypes", (String) validateSubtypes.getSelectedItem());
		properties.setProperty("load_database", (String) loadDatabase.getSelectedItem());
		properties.setProperty("save_database", (String) saveDatabase.getSelectedItem());
		properties.setProperty("direct_save", (String) directSave.getSelectedItem());
		properties.setProperty("convert_role_to_user", (String) convertRoleToUser.getSelectedItem());
		properties.setProperty("login_with_name", (String) loginWithName.getSelectedItem());
		
		// Null when the combo is empty; the previously loaded task_processor_user value is then
		// kept.
		OptionItem item = (OptionItem) taskProcessorUserId.getSelectedItem();
		if (item != null)
			properties.setProperty("task_processor_user", (String) item.getValue());		
		
		if (server.isProductVersionEnterpriseScm())
			properties.setProperty("repository_url", repositoryUrl.getText());
		
		properties.setProperty("incoming_mail_server_address", incomingMailServerAddress.getText());
		properties.setProperty("import_root_task_id", importRootTaskId.getText());
		properties.setProperty("incoming_mail_server_user_id", incomingMailServerUserId.getText());
		properties.setProperty("incoming_mail_server_password", incomingMailServerPassword.getText());
		
		
		try
		{
			// The inner finally closes the stream even if store throws; the outer catch reports
			// both open and write failures.
			FileOutputStream out = new FileOutputStream(PEUtil.getDataRootPath() + "settings/server.properties");
			try
			{
				// With a null comment, Properties.store writes only its timestamp header line
				// before the entries.
				properties.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception ex)
		{
			// actionPerformed still disposes the dialog afterwards; closedOk then returns false.
			closeOk = false;
			errorDialog("Error", "Failed to store the server.properties file: " + ex.getMessage());
		}
	}
	
	/**
	 * Registered only on securityMode, so only its changes re-evaluate the keystore fields.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == securityMode)
			disableFunctions();
	}
	
	/**
	 * Index 0 disables the keystore fields and 1 enables them; any other index, including -1 for
	 * no selection, leaves them as they are.
	 */
	public void disableFunctions()
	{
		int mode = securityMode.getSelectedIndex();
		
		switch (mode)
		{
		case 0: // no encryption
			keystore.setEnabled(false);
			keystorePassword.setEnabled(false);
			break;
			
		case 1: //ssl
			keystore.setEnabled(true);
			keystorePassword.setEnabled(true);
			break;
			
		default:
			break;
		}
	}

	// Esta es la clase de ventana que gestiona sus eventos
	class WindowEventHandler	
		extends WindowAdapter
	{
		// Cuando se cierra la ventana, se llama a dispose().
		@Override
		public void windowClosing(WindowEvent e)
		{
			// Same effect as Cancel, except closeOk is not reset.
			dispose();
			setVisible(false);
		}
	}
	
	private void createGUI()
	{
		// Toolbar goes to the north edge and the tabbed panel fills the centre.
		getContentPane().setLayout(new BorderLayout());
		
		Color backColor = new Color(200, 200, 200);
		
		// The toolbar and its buttons take the dialog's own background colour.
		JToolBar tb = createToolBar(this.getBackground());
		tb.setFloatable(false);
		JPanel p = createAdvancedPanel(backColor);
		
		getContentPane().add(tb, BorderLayout.NORTH);
		getContentPane().add(p, BorderLayout.CENTER);
	}
	
	
	private JPanel createAdvancedPanel(Color bg)
	{
		// h is the row pitch: 20 px controls plus a 10 px gap, e.g. the third row of a tab sits at
		// y = 10 + 2 * 30 = 70.
		final int h = 30;
		final int t = 290;
		
		// Row y position; reset to 10 at each tab because every panel has its own coordinates.
		int cy = 10;
		
		
		JPanel container = new JPanel(new BorderLayout());
		
		// Null layouts, so every child is positioned by the setBounds calls in the create helpers.
		JPanel generalPanel = new JPanel(null);
		JPanel securityPanel = new JPanel(null);
		JPanel emailPanel = new JPanel(null);
		JPanel advancedPanel = new JPanel(null);
		
		JTabbedPane tp = new JTabbedPane();
		tp.add("General", generalPanel);
		
		// Otherwise only General is shown, but the other panels' fields are still built, loaded
		// and saved, so their values are written back as loaded.
		if (server.isProductVersionEnterprise())
		{
			tp.add("Security", securityPanel);
			tp.add("Email", emailPanel);
			tp.add("Advanced", advancedPanel);		
		}
		
		container.add(tp, BorderLayout.CENTER);
		
		
		// Label 150 px wide at x=10, field at x=160; width 80 for short values, 200 for longer
		// text.
		portNumber = createTextField(generalPanel, "Server Port", 10, cy, 150, 80);
		portNumber.setToolTipText("The port number used by the server.");
		cy += h;
		
		logging = createComboBox(generalPanel, "Logging", 10, cy, 150, 80);
		logging.setToolTipText("Set to on if you want the server to write all requests to the flowlog.txt file.");
		logging.addItem("on");
		logging.addItem("off");
		cy += h;
				
		maxHistoryTasks = createTextField(generalPanel, "Max no of History Tasks", 10, cy, 150, 80);
		maxHistoryTasks.setToolTipText("The maximum number of history tasks that Project Engine Server will keep in memory.");
		cy += h;
		
		saveInterval = createTextField(generalPanel, "Save Interval", 10, cy, 150, 80);
		saveInterval.setToolTipText("The time in seconds between a complete backup of all tasks to the XML files.");
		cy += h;
		
		visibleGui = createComboBox(generalPanel, "Visible GUI", 10, cy, 150, 80);
		visibleGui.addItem("yes");
		visibleGui.addItem("no");
		cy += h;				

		licenseKey = createTextField(generalPanel, "License Key", 10, cy, 150, 200);
		licenseKey.setToolTipText("The license key received from registering the product.");
		cy += h;
		
		createBackup = createComboBox(generalPanel, "Create Backup", 10, cy, 150, 80);
		createBackup.setToolTipText("Select yes to automatically backup xml data in a one-week cycle.");
		createBackup.addItem("yes");
		createBackup.addItem("no");
		cy += h;
		
		language = createComboBox(generalPanel, "Language", 10, cy, 150, 200);
		language.setToolTipText("Language used by the web interface.");
		language.setEditable(true);
		
		language.addItem("English");
		language.addItem("US-English");
		language.addItem("Dutch");
		cy += h;
		
		validateSubtypes = createComboBox(generalPanel, "Validate subtypes", 10, cy, 150, 80);
		validateSubtypes.setToolTipText("Validates subtypes to a task.");
		validateSubtypes.addItem("yes");
		validateSubtypes.addItem("no");
		cy += h;
		
		convertRoleToUser = createComboBox(generalPanel, "Convert role to user", 10, cy, 150, 80);
		convertRoleToUser.setToolTipText("Convert a role to a user when task is activated.");
		convertRoleToUser.addItem("yes");
		convertRoleToUser.addItem("no");
		cy += h;
		
		loginWithName = createComboBox(generalPanel, "Login by entering name or id", 10, cy, 150, 80);
		loginWithName.setToolTipText("Login by entering the user name or login id instead of selecting from a list of users.");
		loginWithName.addItem("yes");
		loginWithName.addItem("no");
		
		
		
		cy = 10;
		
		// Item order fixes the index saved as security_mode and the cases in disableFunctions.
		securityMode = createComboBox(securityPanel, "Security Mode", 10, cy, 150, 200);
		securityMode.setToolTipText("Specifies the security of the communication between the client and the server.");
		securityMode.addItem("No encryption");
		securityMode.addItem("SSL");		
		cy += h;
		
		keystore = createTextField(securityPanel, "Keystore", 10, cy, 150, 200);
		keystore.setToolTipText("The filename of the keystore that contains the key for SSL.");
		cy += h;
		
		keystorePassword = createPasswordField(securityPanel, "Keystore Password", 10, cy, 150, 200);
		keystorePassword.setToolTipText("The password for the keystore.");
		cy += h;
		
		
		
		
		cy = 10;
		
		mailServerAddress = createTextField(emailPanel, "Outgoing Mail Server (SMTP)", 10, cy, 150, 200);
		mailServerAddress.setToolTipText("The address to an outgoing mail server (SMTP) or blank if none present.");
		cy += h;
		
		mailServerUserId = createTextField(emailPanel, "Outgoing Server User Id", 10, cy, 150, 200);
		mailServerUserId.setToolTipText("User id if the outgoing mail server requires authentication. Blank if authentication is not required.");
		cy += h;
		
		mailServerPassword = createPasswordField(emailPanel, "Outgoing Server Password", 10, cy, 150, 200);
		mailServerPassword.setToolTipText("Password to the outgoing mail server.");
		cy += h;
		
		mailServerEmail = createTextField(emailPanel, "Mail Server Email", 10, cy, 150, 200);
		mailServerEmail.setToolTipText("Email address to use when sending a mail from mail server.");
		cy += h;
		
		sendEmailInterval = createTextField(emailPanel, "Send Email Interval (s)", 10, cy, 150, 80);
		sendEmailInterval.setToolTipText("Specifies the interval PE Server checks for any newly delivered tasks to send an email notification for.");
		cy += h;
				
		maxSizeAttachment = createTextField(emailPanel, "Max Size Attachment", 10, cy, 150, 80);
		maxSizeAttachment.setToolTipText("The maximum size of an attachment in bytes.");
		cy += h;
		
		incomingMailServerAddress = createTextField(emailPanel, "Incoming Mail Server (POP3)", 10, cy, 150, 200);
		incomingMailServerAddress.setToolTipText("The address to an incoming mail server (POP3) or blank if none present.");
		cy += h;
		
		incomingMailServerUserId = createTextField(emailPanel, "Incoming Server User Id", 10, cy, 150, 200);
		incomingMailServerUserId.setToolTipText("User id for the incoming mail server.");
		cy += h;
		
		incomingMailServerPassword = createPasswordField(emailPanel, "Incoming Server Password", 10, cy, 150, 200);
		incomingMailServerPassword.setToolTipText("Password for the incoming mail server.");
		cy += h;
		
		importRootTaskId = createTextField(emailPanel, "Import Root Task Id", 10, cy, 150, 200);
		importRootTaskId.setToolTipText("Task Id where to store tasks imported from emails.");
		cy += h;
		
		
		cy = 10;
		
		
		remoteConnection = createComboBox(advancedPanel, "Remote Server Connection", 10, cy, 150, 80);
		remoteConnection.setToolTipText("Turns the remote connection to another server on/off (off by default).");
		remoteConnection.addItem("on");
		remoteConnection.addItem("off");
		cy += h;
		
		loadDatabase = createComboBox(advancedPanel, "Load from Database", 10, cy, 150, 80);
		loadDatabase.setToolTipText("Loads data from database instead of XML-files (no by default).");
		// Here "no" is added first, so a missing or unknown value ends on "no"; remoteConnection
		// lists "on" first, so an unknown value there shows "on".
		loadDatabase.addItem("no");
		loadDatabase.addItem("yes");
		cy += h;
		
		saveDatabase = createComboBox(advancedPanel, "Save to Database", 10, cy, 150, 80);
		saveDatabase.setToolTipText("Saves data to database instead of XML-files (no by default).");
		saveDatabase.addItem("no");
		saveDatabase.addItem("yes");
		cy += h;
		
		directSave = createComboBox(advancedPanel, "Direct Save", 10, cy, 150, 80);
		directSave.setToolTipText("Saves data immediately after an updating command.");
		directSave.addItem("no");
		directSave.addItem("yes");
		cy += h;
		
		taskProcessorUserId = createComboBox(advancedPanel, "Task Processor User", 10, cy, 150, 200);
		taskProcessorUserId.setToolTipText("The user that will process tasks automatically.");
		
		// Must come before loadProperties so the stored user id can be matched and selected.
		populateUnits(taskProcessorUserId);
		
		// cy advances only in this branch, so the repository row appears directly below the task
		// processor row.
		if (server.isProductVersionEnterpriseScm())
		{
			cy += h;
			
			repositoryUrl = createTextField(advancedPanel, "Repository URL", 10, cy, 150, 200);
			repositoryUrl.setToolTipText("URL to a web based version control system. Blank if none available.");
		}
		

		// Added before loadProperties, so its setSelectedIndex fires this listener when the index
		// changes; disableFunctions is still called after loading because reselecting index 0
		// fires no event.
		securityMode.addItemListener(this);
		
		loadProperties();
		disableFunctions();
		
		return container;
	}
	
	/**
	 * Icon-only button with the label as tooltip; the icon path is resolved as a file relative to
	 * the working directory. parent is cast to ActionListener, so it must implement it.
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
		Border empty = BorderFactory.createEmptyBorder(2, 5, 2, 5);
		button.setBorder(empty);
		button.addActionListener((ActionListener) parent);
		
		return button;
	}	
	
	private JToolBar createToolBar(Color bg)
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setBackground(bg);
		
		// Passed as a Container so createButton can cast it back to the dialog's ActionListener.
		Container container = this;
		
		saveButton = createButton(container, "Save", "icons/ok.png", bg);
		cancelButton = createButton(container, "Cancel", "icons/cancel.png", bg);
		emailButton = createButton(container, "Send Test Email", "icons/email.png", bg);
		
		toolBar.add(saveButton);
		toolBar.add(cancelButton);
		toolBar.add(emailButton);
		
		return toolBar;
	}
	
	/**
	 * Places a single label of fixed 20 px height at the given position.
	 */
	private JLabel createLabel(Container parent, String label, int x, int y, int widthLabel)
	{
		JLabel nameLabel = new JLabel(label);
		nameLabel.setBounds(x, y, widthLabel, 20);
		parent.add(nameLabel);
		
		return nameLabel;
	}
	
	/**
	 * Label at (x, y) with width widthLabel and the field immediately to its right at x +
	 * widthLabel, both 20 px high.
	 */
	private JTextField createTextField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
	{
		JLabel nameLabel = new JLabel(label, JLabel.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		parent.add(nameLabel);
		
		JTextField t = new JTextField();
		t.setBounds(x + widthLabel, y, widthTextField, 20);
		parent.add(t);
		
		return t;
	}
	
	/**
	 * Label takes its own row and the scroll pane fills the rest, e.g. height 100 gives an 80 px
	 * area at y + 20. Lines wrap at word boundaries and horizontal scrolling is off.
	 */
	private JTextArea createTextArea(Container parent, String label, int x, int y, int width, int height)
	{
		JLabel nameLabel = new JLabel(label, JLabel.LEFT);
		nameLabel.setBounds(x, y, width, 20);
		parent.add(nameLabel);
		
		JTextArea t = new JTextArea(1, 1);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		t.setFont(getFont());
		
		JScrollPane sp = new JScrollPane(t);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setBounds(x, y + 20, width, height - 20);
		parent.add(sp);
		
		return t;		
	}
	
	/**
	 * Returned empty; callers add items, and the first item added becomes the selection.
	 */
	private JComboBox createComboBox(Container parent, String label, int x, int y, int widthLabel, int widthChoice)
	{
		JLabel nameLabel = new JLabel(label, JLabel.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		parent.add(nameLabel);
		
		JComboBox c = new JComboBox();
		c.setBounds(x + widthLabel, y, widthChoice, 20);
		parent.add(c);
		
		return c;
	}
	
	
	/**
	 * The button is 20 px wider than widthLabel and copies the parent's background.
	 */
	private JRadioButton createRadioButton(Container parent, String label, int x, int y, int widthLabel)
	{
		JRadioButton c = new JRadioButton(label);
		c.setBounds(x, y, widthLabel + 20, 20);
		c.setBackground(parent.getBackground());
		parent.add(c);
		
		return c;
	}
	
	private String int2String(int i)
	{
		return Integer.toString(i);
	}
	
	/**
	 * Falls back to 0, e.g. "1" gives 1 while "ssl" or null gives 0.
	 */
	private int string2Int(String s)
	{
		return string2Int(s, 0);
	}
	
	/**
	 * Any parse failure, including null, leading spaces or overflow, returns otherwise.
	 */
	private int string2Int(String s, int otherwise)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return otherwise;
		}
	}
	
	
	/**
	 * Normalises text to integer text, e.g. "abc" with otherwise 5 gives "5" and "42" stays "42".
	 */
	private String toIntString(String s, int otherwise)
	{
		return int2String(string2Int(s, otherwise));
	}
	
	
	/**
	 * Both message helpers block modally over this dialog.
	 */
	private void errorDialog(String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
	}
	
	private void informationDialog(String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, title, JOptionPane.INFORMATION_MESSAGE);
	}

	
	/**
	 * A null parent is allowed: the label and field are then created but not added anywhere. Typed
	 * characters echo as '*'.
	 */
	protected JPasswordField createPasswordField(Container parent, String label, int x, int y, int widthLabel, int widthTextField)
	{
		JLabel nameLabel = new JLabel(label, JLabel.LEFT);
		nameLabel.setBounds(x, y, widthLabel, 20);
		if (parent != null)
			parent.add(nameLabel);
		
		JPasswordField t = new JPasswordField();
		t.setBounds(x + widthLabel, y, widthTextField, 20);
		t.setEchoChar('*');
		
		if (parent != null)
			parent.add(t);
		
		return t;
	}
	
	/**
	 * Fills the combo with a blank entry meaning no user, then one OptionItem per user showing the
	 * name with the id as value. If server or its service is null, or the user request fails, the
	 * combo is left untouched.
	 */
	private void populateUnits(JComboBox list)
	{	
		if (server != null && server.service != null)
		{
			String response = server.service.serviceGetUsers();
			if (!PEUtil.responseOk(response))
				return;
			
			// The user tree is parsed from the raw response text before the null check on the
			// list.
			Unit unitTree = new Unit(response);
			
			if (list == null)
				return;
			
			list.removeAllItems();
			
			Vector units = unitTree.getUsers();
			
			list.addItem(new OptionItem("", ""));
			
			for (int i = 0; i < units.size(); i++)
			{
				User user = (User) units.elementAt(i);
				
				list.addItem(new OptionItem(user.name, user.id));
			}
		}
	}	
	
}
