/*
 * Runs the project client's main window, from start-up to exit. main creates the data folders and
 * builds the window on the Swing event thread. The constructor loads the saved properties and sets
 * up offline services and a Client. start then runs the connect dialog, the login loop, the lookup
 * tables, the GUI and the session, and that order matters: openSession uses the toolbar and menu
 * items that createGUI makes. Every menu item, toolbar button and update-timer tick arrives at
 * actionPerformed. Open reports share the lookup Hashtables, the reports Vector and the undo stack
 * with this window.
 */
package pe;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * The client program: connect, log in, then the task tree, the user tree, the task summary and a
 * desktop where the reports open. Settings are kept in settings/client.properties under the data
 * root (PROJECT_ENGINE_CLIENT_DATA); icons are read relative to the working directory.
 */
public class ProjectClient extends JFrame implements ActionListener {
	/**
	 * Relative to the data root; loadProperties and saveProperties prepend
	 * PEUtil.getDataRootPath() with no separator of their own.
	 */
	private static final String PROPERTIES_FILE = "settings/client.properties";

	/**
	 * Made in the constructor; every service call, translation and flow-log line in this class
	 * goes through it.
	 */
	Client client;
	Properties properties = new Properties();
	/**
	 * Stays null until a getUsers call succeeds; a later failed call keeps the previous tree, and
	 * setChangeFlagDate checks for null.
	 */
	Unit unitTree = null;
	/**
	 * Set by login; an empty id means the login dialog gave no user and the program exits.
	 */
	String loginUserId = "";
	String loginName = "";
	/**
	 * Same fallback as applySettings, which overwrites it from the web_browser property.
	 */
	String defaultWebBrowser = "explorer";
	// Shared with the open reports, so they are refilled in place.
	Hashtable priorityTable = new Hashtable();
	/**
	 * Keys are task status numbers as strings, values their translated names; refilled on every
	 * loadReportTables call.
	 */
	Hashtable statusTable = new Hashtable();
	Hashtable taskTypeTable = new Hashtable();
	/**
	 * OptionItem list from getPriorities; replaced only when that call succeeds, so a failure
	 * keeps the previous list.
	 */
	Vector priorityVector = new Vector();

	private TaskTree taskTree;
	private UserPanel userPanel;
	private TaskSummaryPanel taskSummaryPanel;
	/**
	 * Holds the internal frames that addReport creates.
	 */
	private JDesktopImagePane desktop;
	/**
	 * The messages list that is open, or was last opened; id_new_messages checks reports for it so
	 * only one is open at a time.
	 */
	private NewMessagesList newMessagesList;
	private JToolBar toolBar;
	/**
	 * Its text names the operation that undo would reverse next.
	 */
	private JMenuItem undoItem;
	/**
	 * Its action command stays id_work_offline even when its text reads "work online"; the handler
	 * simply toggles the state.
	 */
	private JMenuItem onlineItem;
	/**
	 * Created on first use and reused by the non-modal errorLog path.
	 */
	private MessageDialog errorDialog;
	/**
	 * Null until applySettings runs, and not replaced when the interval is zero or less; its ticks
	 * reach actionPerformed.
	 */
	private Timer updateTimer;
	/**
	 * Gates only timer ticks; the Update command refreshes regardless.
	 */
	private boolean updateEnabled = true;
	/**
	 * Cache for getProductVersion; null means ask again, and setOnLine resets it.
	 */
	private String productVersion = null;
	/**
	 * Panels shown on the desktop; each is removed when its frame closes.
	 */
	private Vector reports = new Vector();
	/**
	 * Stack of String[4] {menu text, service, param1, param2}; the last one pushed is undone
	 * first.
	 */
	private Vector undoOperations = new Vector();
	/**
	 * Keyed by message id, so one dialog per message.
	 */
	private Hashtable instantMessageDialogs = new Hashtable();

	public static void main(String[] args) {
		PEUtil.setDataRootPath("PROJECT_ENGINE_CLIENT_DATA", "");
		// Created before anything reads or writes settings, logs or reports; mkdirs leaves
		// existing folders untouched.
		String[] dirs = { "settings", "logs", "xml", "reports" };
		for (int i = 0; i < dirs.length; i++) {
			new File(PEUtil.getDataRootPath() + dirs[i]).mkdirs();
		}
		// Swing components must be built and used on the event dispatch thread, so the window is
		// created there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ProjectClient().start();
			}
		});
	}

	ProjectClient() {
		// Must come first, because the services below read the language property.
		loadProperties();
		// The offline services speak the chosen language, so translate follows the language setting.
		Services services = new Services();
		// Only the language argument comes from the settings, with English as the fallback.
		services.initParameters(false, 2000, properties.getProperty("language", "English"), false, null, "", 1234,
			null, "", false, false, false, 0);
		services.initServices();
		client = new Client(false);
		client.setServices(services);
		setTitle(translate("id_app_title"));
		setSize(1024, 768);
		setLocationRelativeTo(null);
		// The window close button goes through exit, so the session is closed and properties saved
		// before System.exit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
	}

	void start() {
		// A cancelled connect dialog leaves the client offline, and login still runs.
		connect();
		if (!login()) {
			exit();
			return;
		}
		loadReportTables();
		// Must run before openSession, whose applySettings, updateTitle and updateUndoItem use
		// toolBar, onlineItem and undoItem.
		createGUI();
		openSession();
	}

	private void connect() {
		ConnectDialog dialog = new ConnectDialog(this);
		dialog.showDialog();
		// Set offline first so a cancelled dialog never leaves a half-configured online client.
		client.setOnLine(false);
		if (dialog.closedOk()) {
			client.setServerAddress(dialog.getServerAddress());
			client.setServerPort(dialog.getServerPort());
			client.setDomain(dialog.getDomain());
			client.setSecurityMode(dialog.getSecurityMode());
			client.setProxyServerAddress(dialog.getProxyServerAddress());
			client.setProxyServerPort(dialog.getProxyServerPort());
			client.setProxyServerUserId(dialog.getProxyUserId());
			client.setProxyServerPassword(dialog.getProxyPassword());
			client.setProxyServerUrl(dialog.getProxyUrl());
			// Without these properties the truststore falls back to "cacerts" with password
			// "changeit".
			client.setTruststore(properties.getProperty("truststore", "cacerts"));
			client.setTruststorePassword(properties.getProperty("truststore_password", "changeit"));
			// setOnLine checks for contact and drops back to offline with an error if the server
			// cannot be reached.
			setOnLine(true);
		}
	}

	private boolean login() {
		// Switching online or offline from the dialog reopens it, so the loop ends only on a real
		// login or cancel.
		while (true) {
			LoginDialog dialog = new LoginDialog(this);
			dialog.showDialog();
			if (dialog.isSwitchOnOffLine()) {
				// At first login taskTree is still null, and during logOut the window is hidden,
				// so setOnLine skips its title and tree refresh.
				setOnLine(!client.isOnLine());
				continue;
			}
			loginUserId = dialog.getUserId();
			return !"".equals(loginUserId);
		}
	}

	private void openSession() {
		applySettings();
		updateTitle();
		updateUndoItem();
		setVisible(true);
		// The flag changes only in memory; it reaches the file when saveProperties runs, on exit
		// or after the properties dialog.
		if ("yes".equals(properties.getProperty("project_client.first_time", "yes"))) {
			new WelcomeDialog(this).showDialog();
			properties.setProperty("project_client.first_time", "no");
		}
		// Any value other than "0", including a missing property, shows the tip.
		if (!"0".equals(properties.getProperty("project_client.show_tip", "1"))) {
			new TipDialog(this, this).showDialog();
		}
		// A closed list has stopped its polling, so each opening makes a new one.
		newMessagesList = new NewMessagesList(this);
		addReport("id_new_messages", newMessagesList);
		addReport("id_your_task_list", new YourTaskList(this));
	}

	private void closeSession() {
		if (desktop != null) {
			JInternalFrame[] frames = desktop.getAllFrames();
			for (int i = 0; i < frames.length; i++) {
				// Frames close with DISPOSE_ON_CLOSE, and the closed listener from addReport
				// removes each panel from reports.
				frames[i].doDefaultCloseAction();
			}
		}
		for (Enumeration e = instantMessageDialogs.elements(); e.hasMoreElements();) {
			((InstantMessageDialog)e.nextElement()).dispose();
		}
		instantMessageDialogs.clear();
		// Cleared so undo after the next login cannot replay the previous session's operations.
		undoOperations.clear();
	}

	private void logOut() {
		closeSession();
		// openSession starts it again after the next login
		if (updateTimer != null) {
			// Stopped so no update runs while the window is hidden and nobody is logged in.
			updateTimer.stop();
		}
		setVisible(false);
		client.setPassword("", "");
		if (!login()) {
			exit();
			return;
		}
		loadReportTables();
		// Trees are refreshed for the new user before openSession restarts the timer and reopens
		// the default reports.
		taskTree.updateTaskTree();
		userPanel.updateUnitTree();
		openSession();
	}

	private void exit() {
		closeSession();
		saveProperties();
		if (!client.isOnLine()) {
			client.exitClient();
		}
		System.exit(0);
	}

	/**
	 * Going offline first copies the server's data into the offline services; going online checks
	 * the server and replays the calls logged while offline.
	 */
	private void setOnLine(boolean onLine) {
		if (onLine) {
			// The flag is set before the contact check and put back to false if the check fails,
			// so a failed switch leaves the client offline.
			client.setOnLine(true);
			if (!client.hasContactWithServer()) {
				client.setOnLine(false);
				errorLog(translate("id_err_no_contact_with_server"));
			} else {
				// An empty string means every logged offline call was replayed without error.
				String errors = client.syncServices();
				if (!"".equals(errors)) {
					errorLog(errors);
				}
			}
		} else {
			// The server copy runs only when currently online; its failure is logged with code
			// "-1", yet the client still goes offline.
			if (client.isOnLine() && !client.updateFromServer()) {
				errorLog(translate("id_err_service_failed"), "-1");
			}
			client.setOnLine(false);
		}
		// Online and offline answers come from different sources, so the cached version is
		// dropped.
		productVersion = null;
		// Skipped while connecting or logging in; openSession refreshes the title itself.
		if (taskTree != null && isVisible()) {
			updateTitle();
			update();
		}
	}

	private void updateTitle() {
		String state = client.isOnLine() ? "id_online" : "id_offline";
		setTitle(translate("id_app_title") + " - " + loginName + " (" + translate(state) + ")");
		onlineItem.setText(translate(client.isOnLine() ? "id_work_offline" : "id_work_online"));
		// Hidden when the product version is "per".
		onlineItem.setVisible(!"per".equals(getProductVersion()));
	}

	private void applySettings() {
		defaultWebBrowser = properties.getProperty("web_browser", "explorer");
		client.setSynchronize("yes".equals(properties.getProperty("synchronization", "yes")));
		toolBar.setVisible("yes".equals(properties.getProperty("show_main_toolbar", "yes")));
		// Stopping the old timer keeps repeated calls from leaving two timers firing.
		if (updateTimer != null) {
			updateTimer.stop();
		}
		// "180" gives a 180000 ms timer; zero or a negative value turns polling off.
		int seconds = PEUtil.string2Int(properties.getProperty("update_interval", "180"));
		if (seconds > 0) {
			updateTimer = new Timer(seconds * 1000, this);
			updateTimer.start();
		}
	}

	private void createGUI() {
		JMenuBar menuBar = new JMenuBar();
		// Each id is both the translation key and the action command that actionPerformed matches.
		JMenu menu = menu(menuBar, "id_file");
		item(menu, "id_properties");
		item(menu, "id_connect_to_repository_settings");
		item(menu, "id_import_from_text");
		item(menu, "id_change_password");
		item(menu, "id_set_change_flag_date");
		menu.addSeparator();
		onlineItem = item(menu, "id_work_offline");
		item(menu, "id_log_out");
		item(menu, "id_exit");
		menu = menu(menuBar, "id_edit");
		undoItem = item(menu, "id_undo");
		item(menu, "id_update");
		item(menu, "id_commit_and_update");
		menu = menu(menuBar, "id_report_menu");
		item(menu, "id_your_task_list");
		item(menu, "id_new_messages");
		item(menu, "id_old_messages");
		item(menu, "id_history_list");
		item(menu, "id_planned_workload_report");
		menu = menu(menuBar, "id_help");
		item(menu, "id_tutorial_dialog");
		item(menu, "id_tip_of_the_day");
		item(menu, "id_about_dialog");
		setJMenuBar(menuBar);

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		// Toolbar buttons reuse the menu command ids, so both go to the same branch of
		// actionPerformed.
		button("id_update", "icons/update_small.png");
		button("id_properties", "icons/prop_small.png");

		taskTree = new TaskTree(this);
		userPanel = new UserPanel(this);
		taskSummaryPanel = new TaskSummaryPanel(this);
		desktop = new JDesktopImagePane();
		// Read relative to the working directory, not the data root.
		desktop.setImage(new ImageIcon("icons/loginbar.png"));
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(translate("id_tasks"), taskTree);
		tabs.add(translate("id_resources"), userPanel);
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, taskSummaryPanel);
		// The tabs get 70% of any extra height, the task summary 30%.
		left.setResizeWeight(0.7);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, desktop);
		split.setDividerLocation(320);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
	}

	private JMenu menu(JMenuBar menuBar, String id) {
		JMenu menu = new JMenu(translate(id));
		menuBar.add(menu);
		return menu;
	}

	private JMenuItem item(JMenu menu, String id) {
		JMenuItem item = new JMenuItem(translate(id));
		// The untranslated id is the command, so matching works in every language.
		item.setActionCommand(id);
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	private void button(String id, String iconFilename) {
		JButton button = new JButton(new ImageIcon(iconFilename));
		button.setToolTipText(translate(id));
		button.setActionCommand(id);
		button.addActionListener(this);
		toolBar.add(button);
	}

	public void actionPerformed(ActionEvent e) {
		// Timer events carry no menu command, so they are told apart by their source.
		if (e.getSource() == updateTimer) {
			if (updateEnabled) {
				update();
			}
			return;
		}
		String c = e.getActionCommand();
		if ("id_properties".equals(c)) {
			PropertiesDialog dialog = new PropertiesDialog(this);
			dialog.showDialog();
			if (dialog.closedOk()) {
				saveProperties();
				applySettings();
			}
		}
		else if ("id_connect_to_repository_settings".equals(c)) new ConnectReposDialog(this).showDialog();
		else if ("id_import_from_text".equals(c)) new ImportTextDialog(this).showDialog();
		else if ("id_change_password".equals(c)) new ChangePasswordDialog(this).showDialog();
		else if ("id_set_change_flag_date".equals(c)) setChangeFlagDate();
		else if ("id_work_offline".equals(c)) setOnLine(!client.isOnLine());
		else if ("id_log_out".equals(c)) logOut();
		else if ("id_exit".equals(c)) exit();
		else if ("id_undo".equals(c)) undo();
		else if ("id_update".equals(c)) {
			// The wait cursor covers only the update, not the commit that may follow.
			setWaitCursor();
			update();
			setNormalCursor();
			// With commit_and_update_on_update set to yes, Update also runs the Subversion commit
			// and update.
			if ("yes".equals(properties.getProperty("commit_and_update_on_update", "no"))) {
				commitAndUpdate();
			}
		}
		else if ("id_commit_and_update".equals(c)) commitAndUpdate();
		else if ("id_your_task_list".equals(c)) addReport(c, new YourTaskList(this));
		else if ("id_new_messages".equals(c)) {
			// A closed list has been removed from reports by its frame listener, so a fresh one is
			// made; an open one is left alone.
			if (!reports.contains(newMessagesList)) {
				newMessagesList = new NewMessagesList(this);
				addReport(c, newMessagesList);
			}
		}
		else if ("id_old_messages".equals(c)) addReport(c, new OldMessagesList(this));
		else if ("id_history_list".equals(c)) addReport(c, new HistoryList(this));
		else if ("id_planned_workload_report".equals(c)) addReport(c, new PlannedWorkloadReport(this, getSelectedTaskId()));
		else if ("id_tutorial_dialog".equals(c)) showTutorial();
		else if ("id_tip_of_the_day".equals(c)) new TipDialog(this, this).showDialog();
		else if ("id_about_dialog".equals(c)) new AboutDialog(this).showDialog();
	}

	private void update() {
		taskTree.updateDialog();
		userPanel.updateUnitTree();
		updateReports();
	}

	private void updateReports() {
		// Iterates over a snapshot, so reports added or removed during an update don't disturb the
		// loop; panels that are not IProjectDialog are skipped.
		Object[] list = reports.toArray();
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof IProjectDialog) {
				((IProjectDialog)list[i]).updateDialog();
			}
		}
	}

	private String getSelectedTaskId() {
		DefaultMutableTreeNode node = taskTree.getSelectedNode();
		if (node != null && node.getUserObject() instanceof Task) {
			return ((Task)node.getUserObject()).id;
		}
		// Returned when nothing is selected or the node holds something other than a Task.
		return "0";
	}

	//----------------------------------------------------------------------
	// REPORTS
	//----------------------------------------------------------------------

	void addReport(String titleId, final JPanel report) {
		// The frame is resizable, closable, maximizable and iconifiable.
		JInternalFrame frame = new JInternalFrame(translate(titleId), true, true, true, true);
		frame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
		if (report instanceof ReportList) {
			// ReportList panels also get their own frame events.
			frame.addInternalFrameListener(((ReportList)report).new InternalFrameHandler());
		}
		frame.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				// Keeps reports in step with the frames actually open, however the frame was
				// closed.
				reports.removeElement(report);
			}
		});
		report.setVisible(true);
		frame.getContentPane().add(report);
		// Cascades new frames: with 3 reports open the frame starts at (60, 60); the 10th wraps
		// back to (0, 0).
		int offset = 20 * (reports.size() % 10);
		frame.setBounds(offset, offset, 640, 420);
		reports.addElement(report);
		desktop.add(frame, JDesktopPane.DEFAULT_LAYER);
		frame.setVisible(true);
		// setSelected may veto with an exception; the frame then simply opens without focus.
		try {
			frame.setSelected(true);
		} catch (Exception e) {
		}
	}

	void removeReport(JPanel report) {
		JInternalFrame frame = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, report);
		// Null when the panel is not inside a frame; it is still dropped from reports. Disposing
		// also fires the closed listener, and a second removeElement does nothing.
		if (frame != null) {
			frame.dispose();
		}
		reports.removeElement(report);
	}

	void loadReportTables() {
		// On failure the previous unitTree stays in place.
		String response = client.callService("getUsers");
		if (responseOk(response)) {
			unitTree = new Unit(response);
		} else {
			errorLog(translate("id_err_service_failed"), response);
		}
		// Null on failure, which keeps both the previous priorityVector and the previous
		// priorityTable.
		Vector priorities = fillTable("getPriorities", "priorities", "priority", priorityTable);
		if (priorities != null) {
			priorityVector = priorities;
		}
		fillTable("getTaskTypes", "task_types", "type_descr", taskTypeTable);
		// Rebuilt each time so the status names follow the current language.
		statusTable.put(PEUtil.int2String(Task.STATUS_NOT_STARTED), translate("id_not_started"));
		statusTable.put(PEUtil.int2String(Task.STATUS_STARTED), translate("id_started"));
		statusTable.put(PEUtil.int2String(Task.STATUS_COMPLETED), translate("id_completed"));
	}

	private Vector fillTable(String service, String table, String attribute, Hashtable h) {
		Vector list = new Vector();
		String response = client.callService(service);
		// Returns before clearing, so a failed call leaves the shared table as it was.
		if (!responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
			return null;
		}
		// Parses the response and lists the paths of the instances of the given table.
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(response);
		Vector instances = xmlContainer.getInstanceComponents(table);
		h.clear();
		for (int i = 0; i < instances.size(); i++) {
			String path = (String)instances.elementAt(i);
			String id = xmlContainer.getAttribute(path + ".id");
			String value = xmlContainer.getAttribute(path + "." + attribute);
			// Instances missing either attribute are skipped. With id "2" and value "High", the
			// table gets "2" mapped to "High" and the list gets OptionItem("High", "2"); a
			// duplicate id keeps the last value in the table but adds to the list twice.
			if (id != null && value != null) {
				h.put(id, value);
				list.addElement(new OptionItem(value, id));
			}
		}
		return list;
	}

	//----------------------------------------------------------------------
	// TREES AND TASKS
	//----------------------------------------------------------------------

	void taskSelected(String taskId) {
		taskSummaryPanel.taskSelected(taskId);
	}

	void taskUpdated() {
		// Defaults: the task tree refreshes on save, the reports do not.
		if ("yes".equals(properties.getProperty("update_task_tree_on_save", "yes"))) {
			taskTree.updateTaskTree();
		}
		if ("yes".equals(properties.getProperty("update_on_save", "no"))) {
			updateReports();
		}
	}

	void expandTreeNode(String taskId) {
		taskTree.expandTreeNode(taskId);
	}

	void updateTaskTree() {
		taskTree.updateTaskTree();
	}

	void updateUserTree() {
		userPanel.updateUnitTree();
	}

	/**
	 * Records the service (with its parameters) that undoes an operation just done.
	 */
	void addUndoOperation(String text, String service, String param1, String param2) {
		// A null param2 means the undo service takes one parameter; see undo.
		undoOperations.addElement(new String[] { text, service, param1, param2 });
		updateUndoItem();
	}

	private void undo() {
		if (undoOperations.isEmpty()) return;
		// Popped before the call, so an undo that fails is not retried.
		String[] op = (String[])undoOperations.remove(undoOperations.size() - 1);
		String response;
		if (op[3] == null) {
			response = client.callService(op[1], op[2]);
		} else {
			response = client.callService(op[1], op[2], op[3]);
		}
		if (!responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
		} else {
			// The tree is refreshed only when the undo service succeeded.
			taskTree.updateTaskTree();
		}
		updateUndoItem();
	}

	private void updateUndoItem() {
		undoItem.setEnabled(!undoOperations.isEmpty());
		undoItem.setText(undoOperations.isEmpty() ? translate("id_undo") : ((String[])undoOperations.lastElement())[0]);
	}

	String getChangeFlagDate() {
		// Returns the raw response, or null after logging a failed call.
		String response = client.callService("getChangeFlagDate");
		if (!responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
			return null;
		}
		return response;
	}

	private void setChangeFlagDate() {
		SetChangeFlagDialog dialog = new SetChangeFlagDialog(this);
		// Gets null when the date could not be read.
		dialog.setDate(getChangeFlagDate());
		dialog.showDialog();
		if (!dialog.closedOk()) return;
		// The user is sent whole, so take the server's current copy (a changed password stays).
		loadReportTables();
		User user = unitTree == null ? null : unitTree.findUser(loginUserId);
		if (user == null) return;
		user = new User(user);
		user.changeFlagDate = dialog.getDate();
		String response = client.callService("updateUnit", user.toXMLString());
		if (!responseOk(response)) {
			errorLog(translate("id_err_service_failed"), response);
			return;
		}
		// Reloaded so unitTree holds the saved date before the tree is redrawn.
		loadReportTables();
		taskTree.updateTaskTree();
	}

	//----------------------------------------------------------------------
	// INSTANT MESSAGES
	//----------------------------------------------------------------------

	void showInstantMessageDialog(String messageId, Unit units, boolean newMessage, Dialog parent) {
		InstantMessageDialog dialog = getInstantMessageDialog(messageId);
		// A dialog already open for this message is brought forward instead of opening a second
		// one.
		if (dialog != null) {
			dialog.toFront();
			return;
		}
		if (parent == null) {
			dialog = new InstantMessageDialog(this, messageId, units);
		} else {
			dialog = new InstantMessageDialog(this, messageId, units, parent);
		}
		// Registered before showDialog, so a repeated call while it is open finds it.
		instantMessageDialogs.put(messageId, dialog);
		dialog.showDialog();
	}

	InstantMessageDialog getInstantMessageDialog(String messageId) {
		return (InstantMessageDialog)instantMessageDialogs.get(messageId);
	}

	void hideInstantMessageDialog(String messageId) {
		// Only forgets the dialog; it is not disposed here.
		instantMessageDialogs.remove(messageId);
	}

	boolean isUpdateEnabled() {
		return updateEnabled;
	}

	void setUpdateEnabled(boolean updateEnabled) {
		this.updateEnabled = updateEnabled;
	}

	//----------------------------------------------------------------------
	// REPOSITORY
	//----------------------------------------------------------------------

	/**
	 * link_root_path is a Subversion working copy of project_client.repos_url (checked out on the
	 * first run). The files added, changed and removed there are listed in DiffDialog; on OK they
	 * are committed, with the chosen current task as the message, and the working copy is updated.
	 */
	private void commitAndUpdate() {
		String repos = properties.getProperty("project_client.repos_url", "");
		// Both the working copy path and the repository URL must be set.
		if ("".equals(getLinkRootPath()) || "".equals(repos)) {
			errorLog(translate("id_err_no_link_root_path"));
			return;
		}
		final File local = new File(getLinkRootPath());
		// Registers the http/https, svn and file repository protocols of SVNKit.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		BasicAuthenticationManager auth = new BasicAuthenticationManager(
			properties.getProperty("project_client.repos_user_id", ""), properties.getProperty("project_client.repos_password", ""));
		String proxy = properties.getProperty("project_client.repos_proxy_server_address", "");
		if (!"".equals(proxy)) {
			// Proxy port falls back to 8080 when the property is missing.
			auth.setProxy(proxy, string2Int(properties.getProperty("project_client.repos_proxy_port_number", "8080")),
				properties.getProperty("project_client.repos_proxy_user_id", ""), properties.getProperty("project_client.repos_proxy_password", ""));
		}
		SVNClientManager svn = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), auth);
		try {
			// A folder without .svn at its root gets a fresh checkout of HEAD first.
			if (!new File(local, ".svn").exists()) {
				svn.getUpdateClient().doCheckout(SVNURL.parseURIEncoded(repos), local, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, true);
			}
			final Vector inserted = new Vector();
			final Vector updated = new Vector();
			final Vector removed = new Vector();
			// Local status only: no remote check, no unchanged or ignored entries.
			svn.getStatusClient().doStatus(local, SVNRevision.HEAD, SVNDepth.INFINITY, false, false, false, false, new ISVNStatusHandler() {
				public void handleStatus(SVNStatus status) {
					SVNStatusType type = status.getNodeStatus();
					// Unversioned or added go to inserted, modified to updated, missing or deleted
					// to removed; any other status is ignored.
					Vector list = type == SVNStatusType.STATUS_UNVERSIONED || type == SVNStatusType.STATUS_ADDED ? inserted
						: type == SVNStatusType.STATUS_MODIFIED ? updated
						: type == SVNStatusType.STATUS_MISSING || type == SVNStatusType.STATUS_DELETED ? removed : null;
					if (list != null) list.addElement(fileNode(local, status.getFile()));
				}
			}, null);
			Vector tasks = new Vector();
			String taskId = client.callService("getCurrentTaskId");
			// When getCurrentTaskId fails its error response is reused, so getTask is skipped and
			// the task list stays empty.
			String response = responseOk(taskId) ? client.callService("getTask", taskId) : taskId;
			if (responseOk(response)) tasks.addElement(new Task(response, false));
			DiffDialog dialog = new DiffDialog(this);
			dialog.setCurrentTasks(tasks);
			dialog.setInsertedNodes(inserted);
			dialog.setUpdatedNodes(updated);
			dialog.setRemovedNodes(removed);
			dialog.showDialog();
			if (!dialog.closedOk()) return;
			for (int i = 0; i < inserted.size(); i++) {
				File file = new File(local, ((FileNode)inserted.elementAt(i)).getName());
				// Forced, and with missing parents added, so entries already scheduled don't make
				// the add fail.
				svn.getWCClient().doAdd(file, true, false, false, SVNDepth.INFINITY, false, true);
			}
			for (int i = 0; i < removed.size(); i++) {
				// Forced, so files already missing from disk can still be scheduled for deletion.
				svn.getWCClient().doDelete(new File(local, ((FileNode)removed.elementAt(i)).getName()), true, false);
			}
			Task task = dialog.getCurrentTask();
			// Commits the whole working copy, modified files included; with task 42 "Login page"
			// the message is "42 Login page", and it is empty when no task is chosen.
			svn.getCommitClient().doCommit(new File[] { local }, false, task == null ? "" : task.id + " " + task.title,
				null, null, false, false, SVNDepth.INFINITY);
			svn.getUpdateClient().doUpdate(local, SVNRevision.HEAD, SVNDepth.INFINITY, true, false);
		} catch (SVNException e) {
			// Any Subversion error stops the remaining steps and is shown to the user.
			errorLog(e.getMessage());
		} finally {
			// Runs on every exit path, including a cancelled dialog.
			svn.dispose();
		}
	}

	private FileNode fileNode(File root, File file) {
		FileNode node = new FileNode();
		// Name relative to the working copy root, which the add and delete loops rebuild against
		// local.
		node.setName(root.toPath().relativize(file.toPath()).toString());
		// A missing file reports 0 for both time and length.
		node.setUpdated(file.lastModified());
		node.setLength(file.length());
		// "0" marks a directory, "1" a file.
		node.setIsFile(file.isDirectory() ? "0" : "1");
		return node;
	}

	private void showTutorial() {
		Vector images = new Vector();
		Vector texts = new Vector();
		// Null when the tutorial folder does not exist.
		String[] names = new File(PEUtil.getDataRootPath() + "tutorial").list();
		if (names != null) {
			// Sorted so the i-th file pairs with text id_tutorial_(i+1): a.png gets id_tutorial_1,
			// b.png id_tutorial_2.
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				images.addElement(PEUtil.getDataRootPath() + "tutorial/" + names[i]);
				texts.addElement(translate("id_tutorial_" + (i + 1)));
			}
		}
		if (images.isEmpty()) {
			errorLog(translate("id_err_no_tutorial"));
			return;
		}
		new TutorialDialog(this, images, texts).showDialog();
	}

	//----------------------------------------------------------------------
	// MESSAGES AND HELPERS
	//----------------------------------------------------------------------

	void errorLog(String text) {
		errorLog(text, null);
	}

	/**
	 * Messages pile up in one dialog until it is dismissed. While a modal dialog is active the
	 * message opens over that dialog instead, so it can be dismissed.
	 */
	void errorLog(String text, String response) {
		// Every message is written to the flow log before any dialog is shown.
		client.flowLog(text + (response == null ? "" : " (" + response + ")"));
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active instanceof Dialog && ((Dialog)active).isModal()) {
			errorLog(text, response, true, (Dialog)active);
			return;
		}
		if (errorDialog == null) {
			// Created once, non-modal, with this window as parent.
			errorDialog = new MessageDialog(this, this, false, false);
			errorDialog.setTitle(translate("id_error"));
		}
		errorDialog.setMessage(message(text, response));
		errorDialog.showDialog();
	}

	void errorLog(String text, String response, boolean modal, Dialog parent) {
		showMessage("id_error", text, response, modal, parent);
	}

	void infoLog(String text, String response, boolean modal, Dialog parent) {
		showMessage("id_information", text, response, modal, parent);
	}

	void errorModalDialog(String text, String response, Dialog parent) {
		showMessage("id_error", text, response, true, parent);
	}

	private void showMessage(String titleId, String text, String response, boolean modal, Dialog parent) {
		// A new dialog each time, unlike the shared errorDialog.
		MessageDialog dialog = new MessageDialog(this, parent, false, modal);
		dialog.setTitle(translate(titleId));
		dialog.setMessage(message(text, response));
		dialog.showDialog();
	}

	private String message(String text, String response) {
		if (response == null) return text;
		// With response "-1" this gives the text, an HTML line break, translate("id_err_-1") and "
		// (-1)".
		return text + "<br>" + translate("id_err_" + response) + " (" + response + ")";
	}

	String translate(String id) {
		// Uses whichever services the client holds; the constructor set the offline ones.
		return client.getServices().translate(id);
	}

	boolean responseOk(String response) {
		return PEUtil.responseOk(response);
	}

	String int2String(int i) {
		return PEUtil.int2String(i);
	}

	int string2Int(String s) {
		return PEUtil.string2Int(s);
	}

	String hideInvalidChars(String s) {
		return PEUtil.hideInvalidChars(s);
	}

	String showInvalidChars(String s) {
		return PEUtil.showInvalidChars(s);
	}

	void setWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	void setNormalCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	void setApplicationImageIcon(ImageIcon icon) {
		setIconImage(icon.getImage());
	}

	String getCustomName(int customNo) {
		// customNo 3 looks up "id_custom3".
		return translate("id_custom" + customNo);
	}

	String getLinkRootPath() {
		// Empty means no working copy is configured and commitAndUpdate refuses to run.
		return properties.getProperty("link_root_path", "");
	}

	/**
	 * The server's product version ("per", "pro", "ent", "scm", "com"); offline, the offline
	 * services' one.
	 */
	String getProductVersion() {
		if (productVersion == null) {
			// Offline, "-1" stands for a failed call, so the offline services answer; a failed
			// online call falls back the same way.
			String response = client.isOnLine() ? client.callService("getProductVersion") : "-1";
			productVersion = responseOk(response) ? response : client.getServices().getProductVersion();
		}
		return productVersion;
	}

	private void loadProperties() {
		try {
			// A missing or unreadable file is ignored, and every setting then takes its default.
			FileInputStream in = new FileInputStream(PEUtil.getDataRootPath() + PROPERTIES_FILE);
			properties.load(in);
			in.close();
		} catch (Exception e) {
		}
	}

	private void saveProperties() {
		try {
			FileOutputStream out = new FileOutputStream(PEUtil.getDataRootPath() + PROPERTIES_FILE);
			properties.store(out, null);
			out.close();
		} catch (Exception e) {
			// A failed save is only logged; the changed settings are lost when the program exits.
			client.flowLog("Failed to save " + PROPERTIES_FILE);
		}
	}
}
