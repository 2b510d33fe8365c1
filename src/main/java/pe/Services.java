package pe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The server's service layer. serviceCommand runs one command on the task tree, the unit tree,
 * the reports, the priorities, the messages and the history list, and answers with XML or a
 * code; a negative code is an error. The data is kept in XML files under the data root.
 */
public class Services {
	public Task taskTree = null;
	public Unit unitTree = null;
	private ReportContainer reportContainer = new ReportContainer();
	private InstantMessageContainer messageContainer = new InstantMessageContainer();
	private Vector historyList = new Vector();
	private String priorities = "<priorities>\r\n</priorities>\r\n";
	private Properties languageProperties = new Properties();
	private Properties englishProperties = new Properties();
	private DatabaseController databaseController = null;
	private FloatingLicenseController floatingLicenseController = null;
	private Vector serverLog = new Vector();

	private boolean logging = true;
	private int maxNumberHistoryTasks = 200;
	private String language = "English";
	private boolean server = true;
	private String mailServerAddress = null;
	private String mailServerEmail = "";
	private int mailServerPort = 25;
	private int port = 1234;
	private String mailServerUserId = null;
	private String mailServerPassword = "";
	private boolean useActionlog = false;
	private boolean loadDatabase = false;
	private boolean saveDatabase = false;
	private int securityMode = 0;
	private String attachmentDirectory = "attachments";
	private String xmlDirectory = "xml";
	private String backupDirectory = "backup";
	private String deletedDirectory = "deleted";
	private String stylesheetsDirectory = "stylesheets";
	private String iconsDirectory = "icons";
	private String repositoryUrl = "";
	private boolean directSave = false;
	private long maxSizeAttachment = 2000000L;
	private boolean createBackup = false;
	private boolean convertRoleToUser = false;
	private boolean loginWithName = false;
	private boolean validateSubtypes = false;
	private String taskProcessorUser = null;
	private String incomingMailServerAddress = null;
	private String incomingMailServerUserId = null;
	private String incomingMailServerPassword = null;
	private String importRootTaskId = null;
	private String productVersion = ProjectEngineServer.PRODUCT_VERSION_ENTERPRISE;
	private String licenseExpirationDate = "9912";

	private static final String ACTIONLOG_FILE = "logs/actionlog.txt";
	private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat backupDateTime = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/** The commands that change data: they are written to the action log and the sync log. */
	private static final String[] SYNC_SERVICES = { "insertTask", "updateTask", "deleteTask", "copyTask",
		"copyTaskToSibling", "moveTask", "moveTaskToSibling", "moveTaskUp", "moveTaskDown", "setCurrentTaskId",
		"startTask", "completeTask", "resetTask", "repeatTask", "reassignTask", "executeAction", "taskToTemplate",
		"activateTemplates", "createBaseline", "levelResources", "importTextFile", "importMSProjectXml",
		"insertUnit", "updateUnit", "deleteUnit", "moveUnit", "moveUnitUp", "moveUnitDown", "changePassword",
		"sendMessage", "deleteMessage", "setToMessage", "addAttachment", "insertReport", "deleteReport" };

	public void initParameters(boolean logging, int maxNumberHistoryTasks, String language, boolean server,
			String mailServerAddress, String mailServerEmail, int port, String mailServerUserId,
			String mailServerPassword, boolean useActionlog, boolean loadDatabase, boolean saveDatabase,
			int securityMode) {
		this.logging = logging;
		this.maxNumberHistoryTasks = maxNumberHistoryTasks;
		this.language = language;
		this.server = server;
		this.mailServerAddress = mailServerAddress;
		this.mailServerEmail = mailServerEmail;
		this.port = port;
		this.mailServerUserId = mailServerUserId;
		this.mailServerPassword = mailServerPassword;
		this.useActionlog = useActionlog;
		this.loadDatabase = loadDatabase;
		this.saveDatabase = saveDatabase;
		this.securityMode = securityMode;
	}

	/**
	 * Loads the language and the data. The server (and only the server) needs its data: a client's
	 * offline copy starts empty and is filled by Client.updateFromServer.
	 */
	public boolean initServices() {
		loadLanguage(englishProperties, "English");
		if (!loadLanguage(languageProperties, language)) {
			languageProperties = englishProperties;
		}
		if (loadDatabase || saveDatabase) {
			databaseController = new DatabaseController(this);
			if (!databaseController.initDatabase()) {
				return false;
			}
		}
		return loadXMLFiles(loadDatabase) || !server;
	}

	private boolean loadLanguage(Properties p, String name) {
		try {
			InputStream in = Services.class.getResourceAsStream("/languages/" + name + ".properties");
			if (in == null) {
				return false;
			}
			p.load(new java.io.InputStreamReader(in, "UTF-8"));
			in.close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public String translate(String id) {
		String text = languageProperties.getProperty(id);
		if (text == null) {
			text = englishProperties.getProperty(id, id);
		}
		return text;
	}

	//----------------------------------------------------------------------
	// FILES
	//----------------------------------------------------------------------

	private String xmlPath(String name) {
		return PEUtil.getDataRootPath() + xmlDirectory + "/" + name;
	}

	private String readFile(String filename) {
		try {
			return new String(Files.readAllBytes(new File(filename).toPath()), "UTF-8");
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the task tree and the users (both needed), then the reports, priorities, messages and
	 * history list where their files exist. fromDatabase reads the task tree and users from the
	 * database instead.
	 */
	public boolean loadXMLFiles(boolean fromDatabase) {
		Task newTaskTree = null;
		Unit newUnitTree = null;
		if (fromDatabase && databaseController != null) {
			newTaskTree = databaseController.loadTaskTree();
			newUnitTree = databaseController.loadUnitTree();
		}
		else {
			String xml = readFile(xmlPath("task_tree.xml"));
			newTaskTree = xml == null ? null : new Task(xml, false);
			xml = readFile(xmlPath("users.xml"));
			newUnitTree = xml == null ? null : new Unit(xml);
		}
		if (newTaskTree == null || newUnitTree == null) {
			flowLog("Failed to load the task tree or the users");
			return false;
		}
		taskTree = newTaskTree;
		unitTree = newUnitTree;

		ReportContainer reports = new ReportContainer();
		String xml = readFile(xmlPath("reports.xml"));
		if (xml != null) {
			XMLContainer xmlContainer = new XMLContainer();
			xmlContainer.addXMLString(xml);
			reports.readXml(xmlContainer);
		}
		reportContainer = reports;

		xml = readFile(xmlPath("priorities.xml"));
		if (xml != null) {
			priorities = xml;
		}

		InstantMessageContainer messages = new InstantMessageContainer();
		xml = readFile(xmlPath("messages.xml"));
		if (xml != null) {
			XMLContainer xmlContainer = new XMLContainer();
			xmlContainer.addXMLString(xml);
			messages.readXml(xmlContainer);
		}
		messageContainer = messages;

		Vector history = new Vector();
		xml = readFile(xmlPath("history_list.xml"));
		if (xml != null) {
			XMLContainer xmlContainer = new XMLContainer();
			xmlContainer.addXMLString(xml);
			Vector instances = xmlContainer.getInstanceComponents("history_list");
			for (int i = 0; i < instances.size(); i++) {
				Vector task = xmlContainer.getInstanceComponents((String) instances.elementAt(i));
				history.addElement(new Task(xmlContainer, (String) task.elementAt(0), false));
			}
		}
		historyList = history;
		return true;
	}

	public void saveXMLFiles() {
		saveXMLFiles(true);
	}

	/**
	 * Writes every data file; with backup, and create_backup on, the files are first copied to a
	 * dated folder under the backup directory. A complete save empties the action log, whose
	 * commands are then in the files.
	 */
	public synchronized void saveXMLFiles(boolean backup) {
		if (taskTree == null || unitTree == null) {
			return;
		}
		if (backup && createBackup) {
			backupXMLFiles();
		}
		boolean ok = saveXMLFile(xmlPath("task_tree.xml"), taskTree.toXMLAll(null, unitTree).toString())
			& saveXMLFile(xmlPath("users.xml"), unitTree.toXML().toString())
			& saveXMLFile(xmlPath("reports.xml"), reportContainer.toXML().toString())
			& saveXMLFile(xmlPath("priorities.xml"), priorities)
			& saveXMLFile(xmlPath("messages.xml"), messageContainer.toXML().toString())
			& saveXMLFile(xmlPath("history_list.xml"), historyListXML(historyList.size()));
		if (saveDatabase && databaseController != null) {
			ok &= databaseController.syncTaskTree(taskTree) & databaseController.syncUnitTree(unitTree);
		}
		if (ok && useActionlog) {
			saveXMLFile(PEUtil.getDataRootPath() + ACTIONLOG_FILE, "");
		}
	}

	private void backupXMLFiles() {
		File dir = new File(PEUtil.getDataRootPath() + backupDirectory + "/" + backupDateTime.format(new Date()));
		dir.mkdirs();
		String[] names = { "task_tree.xml", "users.xml", "reports.xml", "priorities.xml", "messages.xml", "history_list.xml" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(xmlPath(names[i]));
			try {
				if (f.exists()) {
					Files.copy(f.toPath(), new File(dir, names[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			catch (Exception e) {
				flowLog("Failed to back up " + f + ": " + e.toString());
			}
		}
	}

	public boolean saveXMLFile(String filename, String xml) {
		try {
			File file = new File(filename);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			FileOutputStream o = new FileOutputStream(file, false);
			o.write(xml.getBytes("UTF-8"));
			o.close();
			return true;
		}
		catch (Exception e) {
			flowLog("Failed to save " + filename + ": " + e.toString());
			return false;
		}
	}

	private String historyListXML(int noTasks) {
		XMLString xml = new XMLString();
		xml.addStartElement("history_list", null, null);
		String s = xml.getCurrentXML();
		int first = Math.max(0, historyList.size() - noTasks);
		for (int i = historyList.size() - 1; i >= first; i--) {
			s += "<history>\r\n" + ((Task) historyList.elementAt(i)).toXML(false).toString() + "</history>\r\n";
		}
		return s + "</history_list>\r\n";
	}

	//----------------------------------------------------------------------
	// LOGS
	//----------------------------------------------------------------------

	/**
	 * On the server the message goes to its flow log (and ServerDialog); elsewhere it is written to
	 * logs/flowlog.txt under the data root when logging is on.
	 */
	public void flowLog(String message) {
		if (server && ProjectEngineServer.peserver != null) {
			ProjectEngineServer.peserver.flowLog(message);
			return;
		}
		if (logging) {
			appendToFile("logs/flowlog.txt", simpleDateTime.format(new Date()) + " " + message);
		}
	}

	/** Keeps the latest server log lines, with the time each request took. */
	public void addToServerLog(String message, long duration) {
		synchronized (serverLog) {
			serverLog.addElement(simpleDateTime.format(new Date()) + " (" + duration + "ms) " + message);
			if (serverLog.size() > 100) {
				serverLog.removeElementAt(0);
			}
		}
	}

	private void appendToFile(String filename, String line) {
		try {
			File file = new File(PEUtil.getDataRootPath() + filename);
			file.getParentFile().mkdirs();
			FileOutputStream o = new FileOutputStream(file, true);
			o.write((line + "\r\n").getBytes());
			o.close();
		}
		catch (Exception e) {
		}
	}

	public static boolean isSyncService(String command) {
		for (int i = 0; i < SYNC_SERVICES.length; i++) {
			if (SYNC_SERVICES[i].equals(command)) {
				return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------
	// COMMANDS
	//----------------------------------------------------------------------

	/**
	 * The user is the request's user_id (a login name too, with login_with_name), authenticated
	 * when its password matches.
	 */
	public Credentials getCredentials(HTTPRequest request) {
		String userId = request.getParameter("user_id");
		String password = request.getParameter("password");
		if (userId == null || unitTree == null) {
			return new Credentials(userId, false);
		}
		User user = unitTree.findUser(userId);
		if (user == null && loginWithName) {
			user = (User) unitTree.findUserByLoginId(userId);
			if (user == null) {
				user = (User) unitTree.findUserByName(userId);
			}
		}
		if (user == null) {
			return new Credentials(userId, false);
		}
		return new Credentials(user.id, user.getPassword().equals(password == null ? "" : password));
	}

	/**
	 * Runs one command. The login commands need no credentials; every other command needs a user
	 * whose password is right (else -5) and a free floating license (else -4). A changing command
	 * that succeeds is written to the action log, and saved at once with direct_save.
	 */
	public String serviceCommand(HTTPRequest request) {
		String command = request.getCommand();
		try {
			if ("hello".equals(command)) return "0";
			if ("getUsers".equals(command)) return serviceGetUsers();
			if ("getUserIdFromName".equals(command)) return serviceGetUserIdFromName(request.getParameter("param1"));
			if ("getProductVersion".equals(command)) return productVersion;

			Credentials credentials = getCredentials(request);
			if (!credentials.isAuthenticated()) {
				return "-5";
			}
			String userId = credentials.getUserId();
			if (server && floatingLicenseController != null && !floatingLicenseController.addUserRequest(userId)) {
				return "-4";
			}
			String response;
			synchronized (this) {
				response = executeCommand(command, request, userId);
				if (isSyncService(command) && PEUtil.responseOk(response)) {
					if (useActionlog) {
						appendToFile(ACTIONLOG_FILE, request.getCommandString());
					}
					if (directSave) {
						saveXMLFiles(false);
					}
				}
			}
			return response;
		}
		catch (Throwable e) {
			flowLog("Service " + command + " failed: " + e.toString());
			return "-2";
		}
	}

	private String executeCommand(String command, HTTPRequest request, String userId) {
		String param1 = request.getParameter("param1");
		String param2 = request.getParameter("param2");
		if ("checkPassword".equals(command)) return "0";
		if ("changePassword".equals(command)) return serviceChangePassword(userId, param1, param2);
		if ("getNoUsersInLicense".equals(command)) return PEUtil.int2String(floatingLicenseController == null ? 1 : floatingLicenseController.getNoFloatingLicenses());
		if ("getLicenseExpirationDate".equals(command)) return licenseExpirationDate;
		if ("getPriorities".equals(command)) return priorities;
		// task services
		// unit, message and attachment services
		// report services
		// levelling and import services
		return "-3";
	}

	public String serviceGetUsers() {
		return unitTree.toXML().toString();
	}

	private String serviceGetUserIdFromName(String name) {
		Unit user = name == null ? null : unitTree.findUserByName(name);
		if (user == null && name != null) {
			user = unitTree.findUserByLoginId(name);
		}
		return user == null ? "-6" : user.id;
	}

	private String serviceChangePassword(String userId, String oldPassword, String newPassword) {
		User user = unitTree.findUser(userId);
		if (!user.getPassword().equals(oldPassword == null ? "" : oldPassword)) {
			return "-5";
		}
		user.setPassword(newPassword == null ? "" : newPassword);
		return "0";
	}

	//----------------------------------------------------------------------
	// TASKS
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	// UNITS, MESSAGES AND ATTACHMENTS
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	// REPORTS
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	// LEVELLING AND IMPORTS
	//----------------------------------------------------------------------

	//----------------------------------------------------------------------
	// SCHEDULED JOBS, MAIL AND STYLESHEETS
	//----------------------------------------------------------------------

	public void updateStatus(String currentDate, String currentTime) {
	}

	public void updateCurrentTask() {
	}

	public void processTaskProcessorTasks() {
	}

	public void sendEmails() {
	}

	public void getEmails() {
	}

	public String sendTestMail(String fromEmail, String toEmail, String subject, String text,
			String mailServer, String mailServerUserId, String mailServerPassword) {
		return "not available";
	}

	public void createStylesheet(String sortType, String sortUp, String visibleColumns, String title,
			String userId, String stylesheet, String template) {
	}

	//----------------------------------------------------------------------
	// SETTINGS
	//----------------------------------------------------------------------

	public boolean isUseActionlog() { return useActionlog; }
	public void setUseActionlog(boolean useActionlog) { this.useActionlog = useActionlog; }
	public String getAttachmentDirectory() { return attachmentDirectory; }
	public void setAttachmentDirectory(String attachmentDirectory) { this.attachmentDirectory = attachmentDirectory; }
	public void setXmlDirectory(String xmlDirectory) { this.xmlDirectory = xmlDirectory; }
	public void setBackupDirectory(String backupDirectory) { this.backupDirectory = backupDirectory; }
	public void setDeletedDirectory(String deletedDirectory) { this.deletedDirectory = deletedDirectory; }
	public void setStylesheetsDirectory(String stylesheetsDirectory) { this.stylesheetsDirectory = stylesheetsDirectory; }
	public void setIconsDirectory(String iconsDirectory) { this.iconsDirectory = iconsDirectory; }
	public void setRepositoryUrl(String repositoryUrl) { this.repositoryUrl = repositoryUrl; }
	public void setDirectSave(boolean directSave) { this.directSave = directSave; }
	public void setFloatingLicenseController(FloatingLicenseController c) { this.floatingLicenseController = c; }
	public void setMaxSizeAttachment(long maxSizeAttachment) { this.maxSizeAttachment = maxSizeAttachment; }
	public void setCreateBackup(boolean createBackup) { this.createBackup = createBackup; }
	public boolean isConvertRoleToUser() { return convertRoleToUser; }
	public void setConvertRoleToUser(boolean convertRoleToUser) { this.convertRoleToUser = convertRoleToUser; }
	public boolean isLoginWithName() { return loginWithName; }
	public void setLoginWithName(boolean loginWithName) { this.loginWithName = loginWithName; }
	public void setMailServerPort(int mailServerPort) { this.mailServerPort = mailServerPort; }
	public void setTaskProcessorUser(String taskProcessorUser) { this.taskProcessorUser = taskProcessorUser; }
	public void setIncomingMailServerAddress(String address) { this.incomingMailServerAddress = address; }
	public void setIncomingMailServerUserId(String userId) { this.incomingMailServerUserId = userId; }
	public void setIncomingMailServerPassword(String password) { this.incomingMailServerPassword = password; }
	public void setImportRootTaskId(String importRootTaskId) { this.importRootTaskId = importRootTaskId; }
	public void setValidateSubtypes(boolean validateSubtypes) { this.validateSubtypes = validateSubtypes; }
	public void setLogging(boolean logging) { this.logging = logging; }
	public String getProductVersion() { return productVersion; }
	public void setProductVersion(String productVersion) { this.productVersion = productVersion; }
	public void setLicenseExpirationDate(String date) { this.licenseExpirationDate = date; }
}
