package pe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.Hashtable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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

	/** The commands that change data: they are written to the action log and the sync log. */
	private static final String[] SYNC_SERVICES = { "insertTask", "updateTask", "deleteTask", "copyTask",
		"copyTaskToSibling", "moveTask", "moveTaskToSibling", "moveTaskUp", "moveTaskDown", "setCurrentTaskId",
		"startTask", "completeTask", "resetTask", "repeatTask", "reassignTask", "executeAction", "taskToTemplate",
		"activateTemplates", "createBaseline", "levelResources", "importTextFile", "importMSProjectXml",
		"insertUnit", "updateUnit", "deleteUnit", "moveUnit", "moveUnitUp", "moveUnitDown", "changePassword",
		"sendMessage", "deleteMessage", "setToMessage", "addAttachment", "serviceAddAttachmentForm", "insertReport", "deleteReport" };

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

	private static SimpleDateFormat dayFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	private static String today() {
		return dayFormat().format(new Date());
	}

	/** A new format each call: the logs and the services run on different threads. */
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	//----------------------------------------------------------------------
	// FILES
	//----------------------------------------------------------------------

	private String xmlPath(String name) {
		return PEUtil.getDataRootPath() + xmlDirectory + "/" + name;
	}

	/** The data file, or null when it is missing. */
	private XMLContainer xmlFile(String name) {
		String xml = PEUtil.loadXmlFile(xmlPath(name));
		if (xml == null) {
			return null;
		}
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		return xmlContainer;
	}

	/**
	 * Reads the task tree and the users (both needed), then the reports, priorities, messages and
	 * history list where their files exist. fromDatabase reads the task tree and users from the
	 * database instead.
	 */
	public synchronized boolean loadXMLFiles(boolean fromDatabase) {
		boolean db = fromDatabase && databaseController != null;
		Task newTaskTree = null;
		Unit newUnitTree = null;
		if (db) {
			newTaskTree = databaseController.loadTaskTree();
			newUnitTree = databaseController.loadUnitTree();
		}
		else {
			String xml = PEUtil.loadXmlFile(xmlPath("task_tree.xml"));
			newTaskTree = xml == null ? null : new Task(xml, false);
			xml = PEUtil.loadXmlFile(xmlPath("users.xml"));
			newUnitTree = xml == null ? null : new Unit(xml);
		}
		if (newTaskTree == null || newUnitTree == null) {
			flowLog("Failed to load the task tree or the users");
			return false;
		}
		taskTree = newTaskTree;
		unitTree = newUnitTree;

		ReportContainer reports = new ReportContainer();
		Vector rows = db ? databaseController.loadReportVector() : null;
		XMLContainer xmlContainer = rows == null ? xmlFile("reports.xml") : null;
		if (rows != null) {
			reports.setReports(rows);
		}
		else if (xmlContainer != null) {
			reports.readXml(xmlContainer);
		}
		reportContainer = reports;

		String xml = PEUtil.loadXmlFile(xmlPath("priorities.xml"));
		if (xml != null) {
			priorities = xml;
		}

		InstantMessageContainer messages = new InstantMessageContainer();
		rows = db ? databaseController.loadMessageVector() : null;
		xmlContainer = rows == null ? xmlFile("messages.xml") : null;
		if (rows != null) {
			messages.setMessages(rows);
		}
		else if (xmlContainer != null) {
			messages.readXml(xmlContainer);
		}
		messageContainer = messages;

		// newest first in the file and the database, newest last in historyList
		Vector history = new Vector();
		rows = db ? databaseController.loadHistoryVector(maxNumberHistoryTasks) : null;
		xmlContainer = rows == null ? xmlFile("history_list.xml") : null;
		if (rows != null) {
			for (int i = 0; i < rows.size(); i++) {
				history.insertElementAt(rows.elementAt(i), 0);
			}
		}
		else if (xmlContainer != null) {
			Vector instances = xmlContainer.getInstanceComponents("history_list");
			for (int i = 0; i < instances.size(); i++) {
				Vector taskPaths = xmlContainer.getInstanceComponents((String) instances.elementAt(i));
				history.insertElementAt(new Task(xmlContainer, (String) taskPaths.elementAt(0), false), 0);
			}
		}
		historyList = history;
		lastDatabaseHistoryTask = history.isEmpty() ? null : history.lastElement();
		notified = notifications(null);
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
		// the action log guards the XML files, so a database failure is only logged
		if (saveDatabase && databaseController != null && !(databaseController.syncTaskTree(taskTree)
				& databaseController.syncUnitTree(unitTree)
				& databaseController.syncDatabaseVector(reportContainer.getReports(), "reports", "report")
				& databaseController.syncDatabaseVector(messageContainer.getMessages(), "messages", "message")
				& saveDatabaseHistory())) {
			flowLog("Failed to save to the database");
		}
		if (ok && useActionlog) {
			saveXMLFile(PEUtil.getDataRootPath() + ACTIONLOG_FILE, "");
		}
	}

	private Object lastDatabaseHistoryTask = null;

	/** History snapshots added since the last save go to the database; the table keeps them all. */
	private boolean saveDatabaseHistory() {
		for (int i = historyList.indexOf(lastDatabaseHistoryTask) + 1; i < historyList.size(); i++) {
			if (!databaseController.insertDatabaseTask("history_task", "history_task", (Task) historyList.elementAt(i))) {
				return false;
			}
			lastDatabaseHistoryTask = historyList.elementAt(i);
		}
		return true;
	}

	/** One folder a weekday (backup/1 is Sunday), so the backups go round in a one-week cycle. */
	private void backupXMLFiles() {
		File dir = new File(PEUtil.getDataRootPath() + backupDirectory + "/" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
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
		File dir = new File(filename).getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		if (!PEUtil.saveXMLFile(filename, xml)) {
			flowLog("Failed to save " + filename);
			return false;
		}
		return true;
	}

	/** The latest noTasks entries of the history list, latest first. */
	private String historyListXML(int noTasks) {
		return historyXML(historyList, Math.max(0, historyList.size() - noTasks), historyList.size());
	}

	/** The snapshots from first up to (not including) end, as a history list, the last one first. */
	private static String historyXML(Vector snapshots, int first, int end) {
		StringBuffer xml = new StringBuffer("<history_list>\r\n");
		for (int i = end - 1; i >= first; i--) {
			xml.append("<history>\r\n").append(((Task) snapshots.elementAt(i)).toXML(false).toString()).append("</history>\r\n");
		}
		return xml.append("</history_list>\r\n").toString();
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
			appendToFile("logs/flowlog.txt", now() + " " + message);
		}
	}

	/** Keeps the latest server log lines, with the time each request took. */
	public void addToServerLog(String message, long duration) {
		synchronized (serverLog) {
			serverLog.addElement(now() + " (" + duration + "ms) " + message);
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
	public synchronized Credentials getCredentials(HTTPRequest request) {
		String userId = request.getParameter("user_id");
		String password = request.getParameter("password");
		String session = request.getParameter("session");
		if (userId == null && session != null) {
			// PEUtil.createSession: hex of "userId:password", sent by web forms and attachment links
			try {
				String s = hex2String(session);
				userId = s.substring(0, s.indexOf(':'));
				password = s.substring(s.indexOf(':') + 1);
			}
			catch (Exception e) {
			}
		}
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
		if ("getTask".equals(command)) return taskXML(taskTree.findTask(param1));
		if ("getParentTask".equals(command)) return taskXML(taskTree.findParentToTask(param1));
		if ("getTaskTree".equals(command)) return serviceGetTaskTree(userId, param1);
		if ("getTaskTreeAll".equals(command)) return serviceGetTaskTreeAll(userId, param1, param2);
		if ("getHistoryTask".equals(command)) return serviceGetHistoryTask(param1, param2);
		if ("getTaskTypes".equals(command)) return serviceGetTaskTypes(null);
		if ("getSubTaskTypes".equals(command)) return serviceGetTaskTypes(param1);
		if ("getCustomOptions".equals(command)) return String.join(",", taskTree.getCustomOptions(PEUtil.string2Int(param1, Task.NO_CUSTOM_FIELDS)));
		if ("getIconProperties".equals(command)) return serviceGetIconProperties();
		if ("getChangeFlagDate".equals(command)) return unitTree.findUser(userId).changeFlagDate;
		if ("getCurrentTaskId".equals(command)) return unitTree.findUser(userId).currentTaskId;
		if ("setCurrentTaskId".equals(command)) return serviceSetCurrentTaskId(userId, param1);
		if ("getActions".equals(command)) return serviceActions(userId, param1, null);
		if ("executeAction".equals(command)) return serviceActions(userId, param1, param2 == null ? "" : param2);
		if ("insertTask".equals(command)) return serviceInsertTask(userId, param1, param2, request.getParameter("guid"));
		if ("updateTask".equals(command)) return serviceUpdateTask(userId, param1);
		if ("deleteTask".equals(command)) return serviceDeleteTask(userId, param1);
		if ("copyTask".equals(command) || "copyTaskToSibling".equals(command)) return serviceCopyOrMoveTask(userId, param1, param2, "copyTaskToSibling".equals(command), true, request.getParameter("guid"));
		if ("moveTask".equals(command) || "moveTaskToSibling".equals(command)) return serviceCopyOrMoveTask(userId, param1, param2, "moveTaskToSibling".equals(command), false, null);
		if ("moveTaskUp".equals(command)) return serviceMoveTaskStep(userId, param1, -1);
		if ("moveTaskDown".equals(command)) return serviceMoveTaskStep(userId, param1, 1);
		if ("startTask".equals(command) || "completeTask".equals(command) || "resetTask".equals(command)) return serviceSetStatus(userId, command, param1, param2);
		if ("repeatTask".equals(command) || "createBaseline".equals(command)) return serviceRepeatOrBaseline(userId, param1, request.getParameter("guid"), "createBaseline".equals(command));
		if ("reassignTask".equals(command)) return serviceReassignTask(userId, param1, param2, request.getParameter("param3"), request.getParameter("param4"));
		if ("taskToTemplate".equals(command) || "activateTemplates".equals(command)) return serviceSetTemplate(userId, param1, "taskToTemplate".equals(command));
		// unit, message and attachment services
		if ("insertUnit".equals(command)) return serviceInsertUnit(param1, param2, userId);
		if ("updateUnit".equals(command)) return serviceUpdateUnit(param1, userId);
		if ("deleteUnit".equals(command)) return serviceDeleteUnit(param1);
		if ("moveUnit".equals(command)) return serviceMoveUnit(param1, param2);
		if ("moveUnitUp".equals(command)) return serviceMoveUnitStep(param1, -1);
		if ("moveUnitDown".equals(command)) return serviceMoveUnitStep(param1, 1);
		if ("getAssignedUnits".equals(command)) return serviceGetAssignedUnits(param1);
		if ("sendMessage".equals(command)) return serviceSendMessage(param1, param2, userId);
		if ("setToMessage".equals(command)) return serviceSetToMessage(param1, param2, userId);
		if ("getMessage".equals(command)) return serviceGetMessage(param1, userId);
		if ("getNewMessages".equals(command)) return messageContainer.newMessagesXML(unitTree, userId).toString();
		if ("getOldMessages".equals(command)) return messageContainer.oldMessagesXML(unitTree, userId).toString();
		if ("getAllMessages".equals(command)) return messageContainer.allMessagesXML(unitTree, userId).toString();
		if ("deleteMessage".equals(command)) return messageContainer.deleteMessage(param1) ? "0" : "-6";
		if ("addAttachment".equals(command)) return serviceAddAttachment(param1, param2, request.getParameter("param3"));
		if ("serviceAddAttachmentForm".equals(command)) return serviceAddAttachmentForm(param1, request.getParameter("filename"), request.getParameter("body"));
		if ("getAttachment".equals(command)) return serviceGetAttachment(param1, param2);
		// report services
		if ("getTaskList".equals(command)) return serviceGetTaskList(userId, param1, param2, request.getParameter("param3"),
			request.getParameter("param4"), request.getParameter("param5"), request.getParameter("param6"));
		if ("getYourTaskList".equals(command)) return serviceGetYourTaskList(userId, param1, param2);
		if ("getStatusReport".equals(command)) return serviceGetStatusReport(param1);
		if ("getBurndownReport".equals(command)) return serviceGetBurndownReport(param1, param2, request.getParameter("param3"));
		if ("getEstimationSummaryReport".equals(command)) return serviceGetEstimationSummaryReport(param1);
		if ("getEstimationHistoryReport".equals(command)) return serviceGetEstimationHistoryReport(param1);
		if ("getEstimationAccuracyReport".equals(command)) return serviceGetEstimationAccuracyReport(param1, param2);
		if ("getPlannedWorkloadReport".equals(command)) return servicePlannedWorkload(request, false);
		if ("servicePlannedWorkloadForm".equals(command)) return servicePlannedWorkload(request, true);
		if ("getHistoryList".equals(command)) return historyListXML(PEUtil.string2Int(param1, maxNumberHistoryTasks));
		if ("getTaskHistoryList".equals(command)) return serviceGetTaskHistoryList(param1);
		if ("getTaskSummary".equals(command)) return serviceGetTaskSummary(param1);
		if ("getReports".equals(command)) return reportContainer.toXML(unitTree, userId).toString();
		if ("insertReport".equals(command)) return serviceInsertReport(userId, param1);
		if ("deleteReport".equals(command)) return serviceDeleteReport(userId, param1);
		// levelling and import services
		if ("levelResources".equals(command)) return serviceLevelResources(request);
		if ("importTextFile".equals(command)) return serviceImportTextFile(userId, request);
		if ("importMSProjectXml".equals(command)) return serviceImportMSProjectXml(userId, request);
		return "-3";
	}

	public synchronized String serviceGetUsers() {
		return unitTree.toXML().toString();
	}

	private synchronized String serviceGetUserIdFromName(String name) {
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

	private String taskXML(Task t) {
		return t == null ? "-6" : t.toXML(false).toString();
	}

	private Task snapshotTask(Task t) {
		Task snapshot = new Task(t.id);
		snapshot.setAttributes(t);
		return snapshot;
	}

	/** The task as it was before a change goes to the history list; the task is marked updated by the user. */
	private void addHistoryEntry(Task t, Task before, String userId) {
		historyList.addElement(before);
		while (historyList.size() > maxNumberHistoryTasks) {
			historyList.removeElementAt(0);
		}
		t.updatedBy = userId;
		t.updatedDate = now();
	}

	/** Templates are not checked; a task must match its valid expression. */
	private boolean isValidTask(Task t, String userId) {
		return !t.isTask() || Task.isMatch(t, unitTree, t.validExpression, userId, today());
	}

	/** A copy with new ids: the request's guid and guid_0, guid_0_1.. below it, so a replayed command makes the same ids. */
	private Task copyWithIds(Task t, String guid, boolean removeTaskType) {
		boolean useGuid = guid != null && taskTree.findTask(guid) == null;
		Task copy = t.copyTask(!useGuid, removeTaskType);
		if (useGuid) {
			setCopyIds(copy, guid);
		}
		return copy;
	}

	private void setCopyIds(Task t, String id) {
		t.id = id;
		for (int i = 0; i < t.getChildren().size(); i++) {
			setCopyIds(t.getChildAt(i), id + "_" + i);
		}
	}

	private void resetTask(Task t, boolean subtasks) {
		t.status = Task.STATUS_NOT_STARTED;
		t.startedDate = "";
		t.completedDate = "";
		for (int i = 0; subtasks && i < t.getChildren().size(); i++) {
			resetTask(t.getChildAt(i), true);
		}
	}

	/** Tasks and folders become templates or back; task type definitions and what is under them stay. */
	private void setTemplate(Task t, boolean template) {
		if (t.isVisibleTemplate == 1) {
			return;
		}
		if (t.isTemplate() != template) {
			t.objectType += template ? 1 : -1;
		}
		for (int i = 0; i < t.getChildren().size(); i++) {
			setTemplate(t.getChildAt(i), template);
		}
	}

	private Task findTaskOrRoot(String id) {
		return taskTree.findTask(id == null || "".equals(id) ? "0" : id);
	}

	private String serviceGetTaskTree(String userId, String rootId) {
		Task root = findTaskOrRoot(rootId);
		return root == null ? "-6" : taskTree.toXML(userId, unitTree, root).toString();
	}

	/** The whole branch; with a filter, the tasks the user sees that match it. */
	private String serviceGetTaskTreeAll(String userId, String rootId, String filter) {
		Task root = findTaskOrRoot(rootId);
		if (root != null && filter != null && !"".equals(filter)) {
			root = taskTree.copyTasksVisible(userId, unitTree, filter).findTask(root.id);
		}
		return root == null ? "-6" : root.toXMLAll(userId, unitTree).toString();
	}

	private String serviceGetHistoryTask(String id, String updatedDate) {
		for (int i = historyList.size() - 1; i >= 0; i--) {
			Task t = (Task) historyList.elementAt(i);
			if (t.id.equals(id) && t.updatedDate.equals(updatedDate)) {
				return taskXML(t);
			}
		}
		return "-6";
	}

	/** All task types, or the sub types of a task type (all when it is not found). */
	private String serviceGetTaskTypes(String taskTypeId) {
		Task type = taskTree.findTask(taskTypeId);
		Vector ids = PEUtil.splitString(type == null ? taskTree.getAllTaskTypes() : type.defaultSubtask, ';');
		XMLString xml = new XMLString();
		xml.addStartElement("task_types", null, null);
		for (int i = 0; i < ids.size(); i++) {
			Task t = taskTree.findTask((String) ids.elementAt(i));
			if (t != null) {
				xml.addSingleLineElement("task_type", new String[] { "id", "type_descr" }, new String[] { t.id, t.taskTypeName });
			}
		}
		xml.addEndElement("task_types");
		return xml.toString();
	}

	/** settings/icon.properties as "key=value,key=value". */
	private String serviceGetIconProperties() {
		String text = PEUtil.loadXmlFile(PEUtil.getDataRootPath() + "settings/icon.properties");
		if (text == null) {
			return "-6";
		}
		Properties p = new Properties();
		try {
			p.load(new java.io.StringReader(text));
		}
		catch (Exception e) {
			return "-2";
		}
		String s = "";
		for (String key : p.stringPropertyNames()) {
			s += ("".equals(s) ? "" : ",") + key + "=" + p.getProperty(key);
		}
		return s;
	}

	private String serviceSetCurrentTaskId(String userId, String id) {
		if (id != null && !"".equals(id) && taskTree.findTask(id) == null) {
			return "-6";
		}
		unitTree.findUser(userId).currentTaskId = PEUtil.null2Empty(id);
		return "0";
	}

	/**
	 * Without an action: the actions the user may run on the task, comma separated; these are the
	 * transitions of its custom fields from their current values whose units hold the user. With
	 * an action: runs it, setting the field to the transition's to option.
	 */
	private String serviceActions(String userId, String id, String action) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		String actions = "";
		Vector meta = PEUtil.parseCustomMeta(t.customMeta);
		for (int i = 0; i < meta.size(); i++) {
			Vector transitions = PEUtil.parseTransitions(((Properties) meta.elementAt(i)).getProperty("transitions"));
			for (int j = 0; j < transitions.size(); j++) {
				Transition tr = (Transition) transitions.elementAt(j);
				if (!tr.getFromOption().equals(t.getAttributeValue("custom" + i, unitTree))
						|| !PEUtil.isUserMemberOfUnitList(unitTree, userId, tr.getUnits())) {
					continue;
				}
				if (action == null) {
					actions += ("".equals(actions) ? "" : ",") + tr.getAction();
				}
				else if (action.equals(tr.getAction())) {
					Task before = snapshotTask(t);
					t.setAttributeValue("custom" + i, tr.getToOption());
					addHistoryEntry(t, before, userId);
					return "0";
				}
			}
		}
		return action == null ? actions : "-6";
	}

	/** The task XML (with any subtasks) goes under the parent; answers its id, -49 when it is invalid. */
	private String serviceInsertTask(String userId, String parentId, String xml, String guid) {
		Task parent = taskTree.findTask(parentId);
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		if (parent == null || xmlContainer.getFirstInstanceComponent() == null) {
			return "-6";
		}
		Task t = new Task(xmlContainer, false);
		if (taskTree.findTask(t.id) != null) {
			t = copyWithIds(t, guid, false);
		}
		if ("".equals(t.createdBy)) {
			t.createdBy = userId;
		}
		t.updatedBy = userId;
		parent.addChild(t);
		t.updateTasksFromTemplate(taskTree);
		if (!isValidTask(t, userId)) {
			parent.removeChildTask(t.id);
			return "-49";
		}
		return t.id;
	}

	/** The task XML replaces the task's values, but not its creation; -49 when it is invalid. */
	private String serviceUpdateTask(String userId, String xml) {
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		String path = xmlContainer.getFirstInstanceComponent();
		Task t = path == null ? null : taskTree.findTask(xmlContainer.getAttribute(path + ".id"));
		if (t == null) {
			return "-6";
		}
		Task before = snapshotTask(t);
		t.setAttributes(xmlContainer, path, true);
		t.createdDate = before.createdDate;
		t.createdBy = before.createdBy;
		t.updateTaskFromTemplate(taskTree);
		if (!isValidTask(t, userId)) {
			t.setAttributes(before);
			return "-49";
		}
		if (t.isVisibleTemplate == 1) {
			taskTree.updateTasksFromTemplate();
		}
		addHistoryEntry(t, before, userId);
		return "0";
	}

	/** The branch is removed and written to the deleted directory as <id>.xml. */
	private String serviceDeleteTask(String userId, String id) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		if (t.getParent() == null) {
			return "-50";
		}
		addHistoryEntry(t, snapshotTask(t), userId);
		saveXMLFile(PEUtil.getDataRootPath() + deletedDirectory + "/" + new File(t.id).getName() + ".xml", t.toXMLAll(userId, unitTree).toString());
		t.getParent().removeChildTask(t.id);
		return "0";
	}

	/**
	 * A copy (answering its id) or the task itself goes last under the target task, or as a
	 * sibling just before it. A task is not moved into its own branch, nor is the root moved.
	 */
	private String serviceCopyOrMoveTask(String userId, String fromId, String toId, boolean asSibling, boolean copy, String guid) {
		Task from = taskTree.findTask(fromId);
		Task to = taskTree.findTask(toId);
		if (from == null || to == null) {
			return "-6";
		}
		if ((asSibling && to.getParent() == null) || (!copy && (from.getParent() == null || from.findTask(to.id) != null))) {
			return "-50";
		}
		Task t = from;
		if (copy) {
			t = copyWithIds(from, guid, false);
			t.createdBy = userId;
			t.updatedBy = userId;
		}
		else {
			addHistoryEntry(from, snapshotTask(from), userId);
			from.getParent().removeChildTask(from.id);
		}
		if (asSibling) {
			to.getParent().insertChildTask(t, to.getParent().getChildTaskIndex(to.id));
		}
		else {
			to.addChild(t);
		}
		return copy ? t.id : "0";
	}

	private String serviceMoveTaskStep(String userId, String id, int step) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		Task parent = t.getParent();
		int index = parent == null ? -1 : parent.getChildTaskIndex(t.id) + step;
		if (index < 0 || index >= parent.getChildren().size()) {
			return "-50";
		}
		addHistoryEntry(t, snapshotTask(t), userId);
		parent.removeChildTask(t.id);
		parent.insertChildTask(t, index);
		return "0";
	}

	/**
	 * startTask starts a task not completed; completeTask completes it with an optional result;
	 * resetTask sets it back to not started and reopens its completed parents.
	 */
	private String serviceSetStatus(String userId, String command, String id, String result) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		Task before = snapshotTask(t);
		String today = today();
		if ("resetTask".equals(command)) {
			resetTask(t, false);
			if (t.getParent() != null) {
				t.getParent().resetThisAndParentsToStarted();
			}
		}
		else if (t.status != Task.STATUS_COMPLETED) {
			t.status = "startTask".equals(command) ? Task.STATUS_STARTED : Task.STATUS_COMPLETED;
			if ("".equals(t.startedDate)) {
				t.startedDate = today;
			}
			if (t.status == Task.STATUS_STARTED) {
				convertRoleToUser(t, userId);
			}
			if (t.status == Task.STATUS_COMPLETED) {
				t.completedDate = today;
				t.resultDescr = PEUtil.getNewValue(t.resultDescr, result);
			}
		}
		addHistoryEntry(t, before, userId);
		return "0";
	}

	/**
	 * A copy of the branch goes just after the task, answering its id. repeatTask: the copy is not
	 * started, and the task is removed when it says so. createBaseline: the copy is made of
	 * templates and becomes the task's baseline.
	 */
	private String serviceRepeatOrBaseline(String userId, String id, String guid, boolean baseline) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		Task parent = t.getParent();
		if (parent == null) {
			return "-50";
		}
		Task before = snapshotTask(t);
		Task copy = copyWithIds(t, guid, baseline);
		if (baseline) {
			setTemplate(copy, true);
			t.baseline = copy.id;
		}
		else {
			resetTask(copy, true);
		}
		parent.insertChildTask(copy, parent.getChildTaskIndex(t.id) + 1);
		addHistoryEntry(t, before, userId);
		if (!baseline && t.deleteRepeatedTask == 1) {
			parent.removeChildTask(t.id);
		}
		return copy.id;
	}

	/** tasks: 0 this task, 1 direct subtasks, 2 both, 3 all subtasks, 4 this and all; assignedTo null is anyone. */
	private String serviceReassignTask(String userId, String id, String reassignTo, String tasks, String assignedTo) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		Task before = snapshotTask(t);
		t.reassign(userId, PEUtil.null2Empty(reassignTo), PEUtil.string2Int(tasks), assignedTo);
		addHistoryEntry(t, before, userId);
		return "0";
	}

	/** taskToTemplate makes the branch templates; activateTemplates makes its templates tasks again. */
	private String serviceSetTemplate(String userId, String id, boolean template) {
		Task t = taskTree.findTask(id);
		if (t == null) {
			return "-6";
		}
		Task before = snapshotTask(t);
		setTemplate(t, template);
		t.updateTasksFromTemplate(taskTree);
		addHistoryEntry(t, before, userId);
		return "0";
	}

	//----------------------------------------------------------------------
	// UNITS, MESSAGES AND ATTACHMENTS
	//----------------------------------------------------------------------

	/** A user, group, worker or user_ref from its XML; the user's password is the (encrypted) one in the XML. */
	private Unit newUnit(String xml) {
		XMLContainer x = new XMLContainer();
		x.addXMLString(xml);
		String path = x.getFirstInstanceComponent();
		String type = path == null ? null : x.getComponentType(path);
		if ("user".equals(type)) return new User(x, path);
		if ("group".equals(type)) return new Group(x, path);
		if ("worker".equals(type)) return new Worker(x, path);
		if ("user_ref".equals(type)) return new UserRef(x, path);
		return null;
	}

	private String serviceInsertUnit(String parentId, String xml, String userId) {
		Unit parent = unitTree.findUnit(parentId);
		Unit unit = newUnit(xml);
		if (parent == null || unit == null) {
			return "-6";
		}
		unit.createdBy = userId;
		unit.createdDate = now();
		parent.addChild(unit);
		return "0";
	}

	/** Replaces the unit with the same id and type, keeping its children and place. */
	private String serviceUpdateUnit(String xml, String userId) {
		Unit unit = newUnit(xml);
		Unit parent = unit == null ? null : unitTree.findParentUnit(unit.id);
		if (parent == null) {
			return "-6";
		}
		int index = parent.getChildIndex(unit.id);
		Unit old = parent.getChildAt(index);
		if (old.getClass() != unit.getClass()) {
			return "-6";
		}
		unit.setChildren(old.getChildren());
		unit.updatedBy = userId;
		unit.updatedDate = now();
		parent.getChildrenVector().setElementAt(unit, index);
		unit.setParentUnit(parent);
		unitTree.updateUserRef(unitTree);
		return "0";
	}

	/** Removes the unit with everything below it, and the references to users that are gone. */
	private String serviceDeleteUnit(String id) {
		Unit parent = unitTree.findParentUnit(id);
		if (parent == null) {
			return "-6";
		}
		parent.removeChildUnit(id);
		unitTree.removeUserRef(unitTree);
		return "0";
	}

	/** -24: the new parent is the unit itself or below it. */
	private String serviceMoveUnit(String id, String newParentId) {
		Unit parent = unitTree.findParentUnit(id);
		Unit newParent = unitTree.findUnit(newParentId);
		if (parent == null || newParent == null) {
			return "-6";
		}
		Unit unit = parent.getChildAt(parent.getChildIndex(id));
		if (unit.findUnit(newParentId) != null) {
			return "-24";
		}
		parent.removeChildUnit(id);
		newParent.addChild(unit);
		return "0";
	}

	/** Moves a unit one place among its siblings; at either end it stays. */
	private String serviceMoveUnitStep(String id, int step) {
		Unit parent = unitTree.findParentUnit(id);
		if (parent == null) {
			return "-6";
		}
		Vector children = parent.getChildrenVector();
		int i = parent.getChildIndex(id);
		if (i + step >= 0 && i + step < children.size()) {
			children.insertElementAt(children.remove(i), i + step);
		}
		return "0";
	}

	/** JSON for ReassignDialog: [{"id":..,"name":..}] for each unit assigned to the task or a task below it. */
	private String serviceGetAssignedUnits(String taskId) {
		Task task = taskTree.findTask(taskId);
		if (task == null) {
			return "-6";
		}
		Vector units = new Vector();
		addAssignedUnits(task, units);
		StringBuffer json = new StringBuffer("[");
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			json.append(i == 0 ? "{" : ",{").append("\"id\":\"").append(jsonText(u.id))
				.append("\",\"name\":\"").append(jsonText(u.name)).append("\"}");
		}
		return json.append("]").toString();
	}

	private void addAssignedUnits(Task task, Vector units) {
		Vector ids = PEUtil.splitString(task.assignedTo, Unit.unitSeparator);
		for (int i = 0; i < ids.size(); i++) {
			Unit u = unitTree.findUnit((String) ids.elementAt(i));
			if (u != null && !units.contains(u)) {
				units.addElement(u);
			}
		}
		Vector children = task.getChildren();
		for (int i = 0; i < children.size(); i++) {
			addAssignedUnits((Task) children.elementAt(i), units);
		}
	}

	private static String jsonText(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** With convert_role_to_user, a task assigned to a worker (role) that the user belongs to becomes the user's when the user starts it. */
	private void convertRoleToUser(Task task, String userId) {
		Worker worker = unitTree.findWorker(task.assignedTo);
		if (convertRoleToUser && worker != null && worker.containsUser(userId)) {
			task.assignedTo = userId;
		}
	}

	/** The message with this id; a new one (read by its creator) when there is none. */
	private InstantMessage message(String id, String userId) {
		Vector messages = messageContainer.getMessages();
		for (int i = 0; i < messages.size(); i++) {
			InstantMessage m = (InstantMessage) messages.elementAt(i);
			if (id.equals(m.getId())) {
				return m;
			}
		}
		InstantMessage m = new InstantMessage();
		m.setId(id);
		m.setCreatedBy(userId);
		m.setReadBy(userId);
		messageContainer.addMessage(m);
		return m;
	}

	/** Adds "name: text" as a line of the message; it is then new for everyone but the sender. */
	private String serviceSendMessage(String id, String text, String userId) {
		if (id == null || text == null) {
			return "-6";
		}
		InstantMessage m = message(id, userId);
		String line = unitTree.findUnit(userId).name + ": " + text;
		m.setMessage("".equals(m.getMessage()) ? line : m.getMessage() + "\n" + line);
		m.setUpdatedBy(userId);
		m.setUpdatedDate(today());
		m.setReadBy(userId);
		return "0";
	}

	/** The dialog may set the receivers before the first text, so this makes the message if needed. */
	private String serviceSetToMessage(String id, String to, String userId) {
		if (id == null) {
			return "-6";
		}
		message(id, userId).setTo(to == null ? "" : to);
		return "0";
	}

	/** The message, now read by the user. */
	private String serviceGetMessage(String id, String userId) {
		InstantMessage m = id == null ? null : messageContainer.getMessage(userId, id);
		return m == null ? "-6" : m.toXML().toString();
	}

	/** attachments/taskId/filename under the data root, or null for a name that would leave that folder. */
	private File attachmentFile(String taskId, String filename) {
		String path = taskId + "/" + filename;
		if (taskId == null || filename == null || "".equals(taskId) || "".equals(filename) || path.indexOf("..") != -1
				|| path.indexOf('\\') != -1 || path.indexOf('/') != path.lastIndexOf('/')) {
			return null;
		}
		return new File(PEUtil.getDataRootPath() + attachmentDirectory + "/" + path);
	}

	/** Writes the hex content as the task's attachment; -23 when it is larger than max_size_attachment. */
	private String serviceAddAttachment(String taskId, String filename, String hex) {
		File file = attachmentFile(taskId, filename);
		if (file == null || hex == null) {
			return "-22";
		}
		if (hex.length() / 2 > maxSizeAttachment) {
			return "-23";
		}
		byte[] body = new byte[hex.length() / 2];
		PEUtil.fromHexString(hex, body);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), body);
			return "0";
		}
		catch (Exception e) {
			flowLog("Failed to save " + file + ": " + e.toString());
			return "-22";
		}
	}

	/** An upload from a web form (ProjectEngineServlet): the file is also added to the task's attachments. */
	private String serviceAddAttachmentForm(String taskId, String filename, String hex) {
		Task task = taskTree.findTask(taskId);
		if (task == null) {
			return "-6";
		}
		filename = PEUtil.getFilename(filename);
		String response = serviceAddAttachment(taskId, filename, hex);
		if ("0".equals(response) && !task.containsAttachment(filename)) {
			task.attachment = "".equals(task.attachment) ? filename : task.attachment + Task.ATTACH_SEP + filename;
		}
		return response;
	}

	/** The attachment as hex; like ServiceThread, an empty or missing file is looked for in the attachment folder itself. */
	private String serviceGetAttachment(String taskId, String filename) {
		File file = attachmentFile(taskId, filename);
		if (file != null && file.length() < 1) {
			file = new File(PEUtil.getDataRootPath() + attachmentDirectory + "/" + filename);
		}
		try {
			return PEUtil.toHexString(Files.readAllBytes(file.toPath()));
		}
		catch (Exception e) {
			return "-6";
		}
	}

	//----------------------------------------------------------------------
	// REPORTS
	//----------------------------------------------------------------------

	/** Adds every task below t, depth first. */
	private static void collectTasks(Task t, Vector v) {
		for (int i = 0; i < t.getChildren().size(); i++) {
			Task child = (Task) t.getChildren().elementAt(i);
			v.addElement(child);
			collectTasks(child, v);
		}
	}

	/** The task and its subtasks, templates left out; null when the task is missing. */
	private Vector reportTasks(String rootTaskId) {
		Task root = rootTaskId == null ? null : taskTree.findTask(rootTaskId);
		if (root == null) {
			return null;
		}
		Vector v = new Vector();
		v.addElement(root);
		collectTasks(root, v);
		for (int i = v.size() - 1; i >= 0; i--) {
			if (((Task) v.elementAt(i)).isTemplate()) {
				v.removeElementAt(i);
			}
		}
		return v;
	}

	/** The history snapshots of a task and the task itself, oldest first. */
	private Vector taskSnapshots(Task t) {
		Vector v = new Vector();
		for (int i = 0; i < historyList.size(); i++) {
			Task h = (Task) historyList.elementAt(i);
			if (h.id.equals(t.id)) {
				v.addElement(h);
			}
		}
		java.util.Collections.sort(v, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return ((Task) a).updatedDate.compareTo(((Task) b).updatedDate);
			}
		});
		v.addElement(t);
		return v;
	}

	private static String htmlEscape(String s) {
		return PEUtil.null2Empty(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String row(String element, String[] attributes, String[] values) {
		XMLString xml = new XMLString();
		xml.addSingleLineElement(element, attributes, values);
		return xml.toString();
	}

	private static int accuracy(double estimate, double actual) {
		return actual <= 0 ? 0 : (int) Math.round(100 * estimate / actual);
	}

	/** Tasks below the root that the user sees and the filter matches, sorted by the two keys. */
	private String serviceGetTaskList(String userId, String rootTaskId, String searchExpr, String sortType,
			String sortUp, String secondSortType, String secondSortUp) {
		String rootId = rootTaskId == null ? "0" : rootTaskId;
		Vector tasks = reportTasks(rootId);
		if (tasks == null) {
			return "-6";
		}
		// reportTasks leaves a template root out
		tasks.removeElement(taskTree.findTask(rootId));
		taskTree.calculateTasksVisible(userId, unitTree);
		String date = today();
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task t = (Task) tasks.elementAt(i);
			if (!t.visible || (searchExpr != null && searchExpr.trim().length() > 0
					&& !Task.isMatch(t, unitTree, searchExpr, userId, date))) {
				tasks.removeElementAt(i);
			}
		}
		return taskListXML(tasks, sortType, sortUp, secondSortType, secondSortUp);
	}

	/** The user's tasks that are not completed. */
	private String serviceGetYourTaskList(String userId, String sortType, String sortUp) {
		Vector tasks = new Vector();
		collectTasks(taskTree, tasks);
		for (int i = tasks.size() - 1; i >= 0; i--) {
			Task t = (Task) tasks.elementAt(i);
			if (t.objectType != Task.OBJECT_TYPE_TASK || t.status == Task.STATUS_COMPLETED
					|| !t.isAssignedToUser(userId, unitTree)) {
				tasks.removeElementAt(i);
			}
		}
		return taskListXML(tasks, sortType, sortUp, null, null);
	}

	private String taskListXML(Vector tasks, String sortType, String sortUp, String secondSortType, String secondSortUp) {
		sortTasks(tasks, secondSortType, secondSortUp);
		sortTasks(tasks, sortType, sortUp);
		StringBuffer xml = new StringBuffer("<task_list>\r\n");
		for (int i = 0; i < tasks.size(); i++) {
			xml.append(((Task) tasks.elementAt(i)).toExtendedXML(false, unitTree).toString());
		}
		return xml.append("</task_list>\r\n").toString();
	}

	/** Per day: tasks started, completed and completed after their due date, with running totals. */
	private String serviceGetStatusReport(String rootTaskId) {
		Vector tasks = reportTasks(rootTaskId);
		if (tasks == null) {
			return "-6";
		}
		java.util.TreeMap days = new java.util.TreeMap();
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			if (t.objectType != Task.OBJECT_TYPE_TASK) {
				continue;
			}
			if (t.startedDate.length() >= 10) {
				statusCount(days, t.startedDate)[0]++;
			}
			if (t.status == Task.STATUS_COMPLETED && t.completedDate.length() >= 10) {
				int[] c = statusCount(days, t.completedDate);
				c[1]++;
				if (t.dueDate.length() > 0 && t.completedDate.substring(0, 10).compareTo(t.dueDate) > 0) {
					c[2]++;
				}
			}
		}
		String[] attributes = { "date", "started", "completed", "completed_late", "tot_started", "tot_completed", "tot_completed_late" };
		int[] total = new int[3];
		StringBuffer xml = new StringBuffer("<status_report>\r\n");
		for (java.util.Iterator it = days.keySet().iterator(); it.hasNext();) {
			String day = (String) it.next();
			int[] c = (int[]) days.get(day);
			String[] values = new String[7];
			values[0] = day;
			for (int j = 0; j < 3; j++) {
				total[j] += c[j];
				values[1 + j] = PEUtil.int2String(c[j]);
				values[4 + j] = PEUtil.int2String(total[j]);
			}
			xml.append(row("period", attributes, values));
		}
		return xml.append("</status_report>\r\n").toString();
	}

	private static int[] statusCount(java.util.TreeMap days, String date) {
		String day = date.substring(0, 10);
		int[] c = (int[]) days.get(day);
		if (c == null) {
			c = new int[3];
			days.put(day, c);
		}
		return c;
	}

	/**
	 * Work left per day from fromDate (default: the first task's creation) to toDate (default:
	 * today), and the ideal line from the first day's work down to 0 on the last day.
	 */
	private String serviceGetBurndownReport(String rootTaskId, String fromDate, String toDate) {
		Vector tasks = reportTasks(rootTaskId);
		if (tasks == null) {
			return "-6";
		}
		SimpleDateFormat format = dayFormat();
		String from = PEUtil.null2Empty(fromDate);
		String to = PEUtil.null2Empty(toDate);
		if (from.length() == 0) {
			from = today();
			for (int i = 0; i < tasks.size(); i++) {
				String created = PEUtil.truncateString(((Task) tasks.elementAt(i)).createdDate, 10);
				if (created.length() == 10 && created.compareTo(from) < 0) {
					from = created;
				}
			}
		}
		if (to.length() == 0) {
			to = today();
		}
		if (!PEUtil.checkDate(from, format) || !PEUtil.checkDate(to, format)) {
			return "-16";
		}
		Vector[] snapshots = new Vector[tasks.size()];
		for (int i = 0; i < tasks.size(); i++) {
			snapshots[i] = taskSnapshots((Task) tasks.elementAt(i));
		}
		Vector items = new Vector();
		for (String day = from; day.compareTo(to) <= 0 && items.size() < 3660; day = PEUtil.increaseDate(day, format, 1)) {
			double left = 0;
			for (int i = 0; i < tasks.size(); i++) {
				left += workLeftAt(snapshots[i], day);
			}
			items.addElement(new BurndownItem(day, left, 0));
		}
		String[] attributes = { "date", "work_remaining", "ideal_work_remaining" };
		StringBuffer xml = new StringBuffer("<burndown_report>\r\n");
		for (int i = 0; i < items.size(); i++) {
			BurndownItem item = (BurndownItem) items.elementAt(i);
			double start = ((BurndownItem) items.elementAt(0)).getWorkRemaining();
			item.setIdealWorkRemaining(items.size() == 1 ? start : start * (items.size() - 1 - i) / (items.size() - 1));
			xml.append(row("item", attributes, new String[] { item.getDate(),
				PEUtil.double2String(item.getWorkRemaining()), PEUtil.double2String(item.getIdealWorkRemaining()) }));
		}
		return xml.append("</burndown_report>\r\n").toString();
	}

	/**
	 * A task's work left at the end of a day: that of its latest state (history or now) updated up
	 * to that day, 0 when that state is completed or when there is none.
	 */
	private static double workLeftAt(Vector snapshots, String day) {
		double left = 0;
		for (int i = 0; i < snapshots.size(); i++) {
			Task s = (Task) snapshots.elementAt(i);
			if (PEUtil.truncateString(s.updatedDate, 10).compareTo(day) <= 0) {
				left = s.status == Task.STATUS_COMPLETED ? 0 : s.workLeft;
			}
		}
		return left;
	}

	/** The task and each subtask: its own work and the work of its whole branch. */
	private String serviceGetEstimationSummaryReport(String rootTaskId) {
		Vector tasks = reportTasks(rootTaskId);
		if (tasks == null) {
			return "-6";
		}
		String[] attributes = { "id", "title", "work_done", "work_left", "work_done_total", "work_left_total" };
		StringBuffer xml = new StringBuffer("<estimation_summary_report>\r\n");
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			Statistics s = t.getStatistics();
			Total total = new Total(s.workLeft, s.workDone);
			total.add(s.workLeftChildren, s.workDoneChildren);
			xml.append(row("task", attributes, new String[] { t.id, t.title, PEUtil.double2String(s.workDone),
				PEUtil.double2String(s.workLeft), PEUtil.double2String(total.totWorkDone), PEUtil.double2String(total.totWorkLeft) }));
		}
		return xml.append("</estimation_summary_report>\r\n").toString();
	}

	/**
	 * Each change of the task's estimate (work left plus work done), oldest first: who made it,
	 * when, and the estimate as a percentage of the current one.
	 */
	private String serviceGetEstimationHistoryReport(String taskId) {
		Task t = taskId == null ? null : taskTree.findTask(taskId);
		if (t == null) {
			return "-6";
		}
		double current = t.workLeft + t.workDone;
		double last = -1;
		String[] attributes = { "user", "date", "estimation", "accuracy" };
		StringBuffer xml = new StringBuffer("<estimation_history>\r\n");
		Vector snapshots = taskSnapshots(t);
		for (int i = 0; i < snapshots.size(); i++) {
			Task s = (Task) snapshots.elementAt(i);
			double estimate = s.workLeft + s.workDone;
			if (estimate != last) {
				last = estimate;
				xml.append(row("estimation", attributes, new String[] { s.updatedBy, s.updatedDate,
					PEUtil.double2String(estimate), PEUtil.int2String(accuracy(estimate, current)) }));
			}
		}
		return xml.append("</estimation_history>\r\n").toString();
	}

	/**
	 * The completed tasks assigned to the units (all when empty): the first estimate given, the
	 * final work of the task's branch, the first as a percentage of the final and the running average.
	 */
	private String serviceGetEstimationAccuracyReport(String rootTaskId, String units) {
		Vector tasks = reportTasks(rootTaskId);
		if (tasks == null) {
			return "-6";
		}
		Average average = new Average(0, 0);
		String[] attributes = { "id", "title", "first", "final", "accuracy", "average_accuracy" };
		StringBuffer xml = new StringBuffer("<estimation_accuracy_report>\r\n");
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			if (t.objectType != Task.OBJECT_TYPE_TASK || t.status != Task.STATUS_COMPLETED
					|| (units != null && units.length() > 0 && !PEUtil.isUserMemberOfUnitList(unitTree, t.assignedTo, units))) {
				continue;
			}
			Vector snapshots = taskSnapshots(t);
			double first = 0;
			for (int j = 0; j < snapshots.size() && first <= 0; j++) {
				Task s = (Task) snapshots.elementAt(j);
				first = s.workLeft + s.workDone;
			}
			Statistics s = t.getStatistics();
			double last = s.workLeft + s.workDone + s.workLeftChildren + s.workDoneChildren;
			int a = accuracy(first, last);
			average.nr++;
			average.total += a;
			xml.append(row("task", attributes, new String[] { t.id, t.title, PEUtil.double2String(first),
				PEUtil.double2String(last), PEUtil.int2String(a), PEUtil.int2String(average.getAverage()) }));
		}
		return xml.append("</estimation_accuracy_report>\r\n").toString();
	}

	/**
	 * Planned work per user (param2 a unit list, all users when empty) and per task over param3
	 * days (param4 0) or weeks (1) from param7 (WorkloadList's from date) or today. A task's work left is spread evenly over the user's
	 * working days from its estimated start (today at the earliest) to its estimated completion or
	 * due date. A user's cell is marked "L##" when it passes param6 hours a working day; task
	 * cells are marked "S##". The form answers the same as an HTML page.
	 */
	private String servicePlannedWorkload(HTTPRequest request, boolean form) {
		Vector tasks = reportTasks(request.getParameter("param1"));
		if (tasks == null) {
			return "-6";
		}
		String units = PEUtil.null2Empty(request.getParameter("param2"));
		int noUnits = Math.max(1, Math.min(366, PEUtil.string2Int(request.getParameter("param3"), 10)));
		int days = PEUtil.string2Int(request.getParameter("param4")) == 1 ? 7 : 1;
		double hours = PEUtil.string2Double(request.getParameter("param6"));
		if (hours <= 0) {
			hours = 8;
		}
		SimpleDateFormat format = dayFormat();
		String from = request.getParameter("param7");
		String today = from != null && PEUtil.checkDate(from, format) ? from : today();
		Vector users = units.length() == 0 ? unitTree.getUsers() : new Vector();
		Vector ids = unitTree.splitUnitIdList(units);
		for (int i = 0; i < ids.size(); i++) {
			User u = unitTree.findUser((String) ids.elementAt(i));
			if (u != null && !users.contains(u)) {
				users.addElement(u);
			}
		}
		PlannedWorkloadStat[] stats = new PlannedWorkloadStat[noUnits];
		for (int k = 0; k < noUnits; k++) {
			stats[k] = new PlannedWorkloadStat();
		}
		long first = PEUtil.createCalendar(today, format).getTimeInMillis();
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			User u = unitTree.findUser(assignee(t));
			if (u == null || !users.contains(u) || t.objectType != Task.OBJECT_TYPE_TASK
					|| t.status == Task.STATUS_COMPLETED || t.workLeft <= 0) {
				continue;
			}
			String start = t.estStartedDate.compareTo(today) > 0 ? t.estStartedDate : today;
			String end = t.estCompletedDate.length() > 0 ? t.estCompletedDate : t.dueDate;
			Vector workDays = new Vector();
			for (String day = start; day.compareTo(end) <= 0 && workDays.size() < 3660; day = PEUtil.increaseDate(day, format, 1)) {
				Date d = PEUtil.createCalendar(day, format).getTime();
				if (u.getWorkingHours(d) > 0) {
					workDays.addElement(d);
				}
			}
			if (workDays.size() == 0) {
				workDays.addElement(PEUtil.createCalendar(start, format).getTime());
			}
			for (int j = 0; j < workDays.size(); j++) {
				long k = Math.round((((Date) workDays.elementAt(j)).getTime() - first) / 86400000.0) / days;
				if (k < noUnits) {
					stats[(int) k].addWork(u.id, t.id, t.workLeft / workDays.size());
				}
			}
		}
		String[] attributes = new String[noUnits + 2];
		attributes[0] = "id";
		attributes[1] = "name";
		String[] dates = new String[noUnits];
		for (int k = 0; k < noUnits; k++) {
			attributes[k + 2] = "day" + k;
			dates[k] = PEUtil.increaseDate(today, format, k * days);
		}
		Vector rows = new Vector();
		for (int i = 0; i < users.size(); i++) {
			User u = (User) users.elementAt(i);
			String[] values = new String[noUnits + 2];
			values[0] = u.id;
			values[1] = u.name;
			boolean work = false;
			for (int k = 0; k < noUnits; k++) {
				double capacity = 0;
				for (int j = 0; j < days; j++) {
					Date d = PEUtil.createCalendar(PEUtil.increaseDate(dates[k], format, j), format).getTime();
					capacity += u.getWorkingHours(d) > 0 ? hours : 0;
				}
				double w = stats[k].getWork(u.id);
				work |= w > 0;
				values[k + 2] = w <= 0 ? "" : (w > capacity ? "L##" : "") + PEUtil.double2String(w);
			}
			if (!work) {
				continue;
			}
			rows.addElement(values);
			for (int j = 0; j < tasks.size(); j++) {
				Task t = (Task) tasks.elementAt(j);
				values = new String[noUnits + 2];
				values[0] = u.id + "-" + t.id;
				values[1] = "  " + t.title;
				work = false;
				for (int k = 0; k < noUnits; k++) {
					double w = stats[k].getWork(u.id, t.id);
					work |= w > 0;
					values[k + 2] = w <= 0 ? "" : "S##" + PEUtil.double2String(w);
				}
				if (work) {
					rows.addElement(values);
				}
			}
		}
		StringBuffer out = new StringBuffer();
		if (form) {
			String title = htmlEscape(translate("id_planned_workload_report"));
			out.append("<html><head><title>").append(title).append("</title></head><body><h1>").append(title)
				.append("</h1>\r\n<table border=\"1\"><tr><th>").append(htmlEscape(translate("id_name"))).append("</th>");
			for (int k = 0; k < noUnits; k++) {
				out.append("<th>").append(dates[k]).append("</th>");
			}
			out.append("</tr>\r\n");
			for (int i = 0; i < rows.size(); i++) {
				String[] values = (String[]) rows.elementAt(i);
				out.append("<tr><td>").append(htmlEscape(values[1])).append("</td>");
				for (int k = 2; k < values.length; k++) {
					String color = values[k].startsWith("L##") ? " bgcolor=\"red\"" : values[k].startsWith("S##") ? " bgcolor=\"yellow\"" : "";
					out.append("<td").append(color).append(">").append(htmlEscape(values[k].replaceFirst("^[LS]##", ""))).append("</td>");
				}
				out.append("</tr>\r\n");
			}
			return out.append("</table></body></html>\r\n").toString();
		}
		out.append("<planned_workload_report>\r\n");
		for (int i = 0; i < rows.size(); i++) {
			out.append(row("row", attributes, (String[]) rows.elementAt(i)));
		}
		return out.append("</planned_workload_report>\r\n").toString();
	}

	/** The history entries of one task, latest first. */
	private String serviceGetTaskHistoryList(String taskId) {
		Task t = taskId == null ? null : taskTree.findTask(taskId);
		Vector snapshots = t == null ? new Vector() : taskSnapshots(t);
		return historyXML(snapshots, 0, snapshots.size() - 1);
	}

	/** An HTML summary of one task and its branch. */
	private String serviceGetTaskSummary(String taskId) {
		Task t = taskId == null ? null : taskTree.findTask(taskId);
		if (t == null) {
			return "-6";
		}
		String[] fields = { "status", "assigned_to_name", "due_date", "total_work_left", "total_work_done",
			"total_percent_completed", "children_count", "children_completed_count" };
		String[] status = { "id_not_started", "id_started", "id_completed" };
		StringBuffer html = new StringBuffer("<html><body><b>").append(htmlEscape(translate("id_summary_of") + " " + t.title))
			.append("</b><table>\r\n");
		for (int i = 0; i < fields.length; i++) {
			String value = i == 0 && t.status >= 0 && t.status < 3 ? translate(status[t.status]) : t.getAttributeValue(fields[i], unitTree);
			html.append("<tr><td>").append(htmlEscape(translate(Task.getAttributeId(fields[i])))).append("</td><td>")
				.append(htmlEscape(value)).append("</td></tr>\r\n");
		}
		return html.append("</table></body></html>\r\n").toString();
	}

	/** Stores a report, or replaces the one with its id; the creator is kept. */
	private String serviceInsertReport(String userId, String xml) {
		XMLContainer xmlContainer = new XMLContainer();
		xmlContainer.addXMLString(xml);
		Report report = new Report(xmlContainer);
		if (report.getName().trim().length() == 0) {
			return "-57";
		}
		if (report.getId().length() == 0) {
			report.setId(PEUtil.createGUID());
		}
		Report old = reportContainer.getReport(report.getId());
		if (old != null) {
			report.setCreatedBy(old.getCreatedBy());
			report.setCreationDate(old.getCreationDate());
			reportContainer.deleteReport(old.getId());
		}
		else {
			report.setCreatedBy(userId);
			report.setCreationDate(today());
		}
		reportContainer.addReport(report);
		reportContainer.sort();
		return "0";
	}

	/** Deletes a report the user may see. */
	private String serviceDeleteReport(String userId, String reportId) {
		Vector reports = reportContainer.getReports(unitTree, userId);
		for (int i = 0; i < reports.size(); i++) {
			Report r = (Report) reports.elementAt(i);
			if (r.getId().equals(reportId)) {
				reportContainer.deleteReport(reportId);
				return "0";
			}
		}
		return "-6";
	}


	//----------------------------------------------------------------------
	// LEVELLING AND IMPORTS
	//----------------------------------------------------------------------

	/**
	 * Levels the tasks without subtasks under param1 that are not started (param9 "1": not
	 * completed), sorted by the second and then the first priority field (param7/8, param5/6; order
	 * "0" high to low). Day by day from today over param2 days, each task takes the hours its
	 * assignee has left (User.getWorkingHours; param4, the hours in a workday, for a role or nobody)
	 * once its predecessors and, under a serial parent, its previous sibling are levelled. Today
	 * counts from the opening time param3. A task that does not fit keeps its dates; summary tasks
	 * span their subtasks.
	 */
	private String serviceLevelResources(HTTPRequest r) {
		Task root = taskTree.findTask(r.getParameter("param1"));
		if (root == null) return "-6";
		int days = PEUtil.string2Int(r.getParameter("param2"));
		int hours = Math.max(1, PEUtil.string2Int(r.getParameter("param4"), 8));
		Vector open = PEUtil.splitString(PEUtil.null2Empty(r.getParameter("param3")) + ":", ':');
		Calendar c = Calendar.getInstance();
		int passed = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
			- PEUtil.string2Int((String) open.elementAt(0)) * 60 - PEUtil.string2Int((String) open.elementAt(1));
		double today = Math.min(1.0, Math.max(0.0, 1.0 - passed / (hours * 60.0)));
		SimpleDateFormat format = dayFormat();
		Date[] day = new Date[Math.max(0, days)];
		for (int d = 0; d < days; d++, c.add(Calendar.DATE, 1)) day[d] = c.getTime();

		Vector tasks = new Vector();
		collectLevelTasks(root, "1".equals(r.getParameter("param9")), tasks);
		sortTasks(tasks, r.getParameter("param7"), r.getParameter("param8"));
		sortTasks(tasks, r.getParameter("param5"), r.getParameter("param6"));
		int n = tasks.size();
		int[] end = new int[n];
		boolean[] done = new boolean[n];
		Hashtable booked = new Hashtable();
		for (int k = 0; k < n; k++) {
			int next = -1, ready = 0;
			for (int i = 0; i < n && next < 0; i++) {
				if (!done[i] && (ready = levelReadyDay(root, tasks, done, end, i)) >= 0) next = i;
			}
			if (next < 0) { // a cycle of predecessors
				for (next = 0; done[next]; next++);
				ready = 0;
			}
			Task t = (Task) tasks.elementAt(next);
			String key = assignee(t);
			User user = unitTree.findUser(key);
			key = "".equals(key) ? t.id : key;
			double rest = t.workLeft;
			int d = ready, start = -1;
			for (; d < days; d++) {
				Double b = (Double) booked.get(key + " " + d);
				double used = b == null ? 0.0 : b.doubleValue();
				double take = Math.min(rest, (user == null ? hours : user.getWorkingHours(day[d])) * (d == 0 ? today : 1.0) - used);
				if (take > 0) {
					booked.put(key + " " + d, Double.valueOf(used + take));
					rest -= take;
					start = start < 0 ? d : start;
				}
				if (rest < 0.0001) break;
			}
			done[next] = true;
			end[next] = d;
			if (d < days) {
				t.estStartedDate = format.format(day[start < 0 ? d : start]);
				t.estCompletedDate = format.format(day[d]);
			}
		}
		spanSubtasks(root);
		return "0";
	}

	private void collectLevelTasks(Task t, boolean started, Vector tasks) {
		for (int i = 0; i < t.getChildren().size(); i++) {
			Task c = t.getChildAt(i);
			if (c.getChildren().size() > 0) collectLevelTasks(c, started, tasks);
			else if (c.isTask() && (c.status == Task.STATUS_NOT_STARTED || (started && c.status == Task.STATUS_STARTED))) tasks.addElement(c);
		}
	}

	private void sortTasks(Vector tasks, String field, String order) {
		if (field != null && !"".equals(field)) java.util.Collections.sort(tasks, new TaskComparator(field, "1".equals(order), unitTree));
	}

	/** The first day task i may start on (the day its last levelled dependency ends), -1 while one is not levelled. */
	private int levelReadyDay(Task root, Vector tasks, boolean[] done, int[] end, int i) {
		int ready = 0;
		for (Task a = (Task) tasks.elementAt(i); a != root && a.getParent() != null; a = a.getParent()) {
			Vector deps = dependencies(a);
			for (int d = 0; d < deps.size(); d++) {
				Task dep = taskTree.findTask((String) deps.elementAt(d));
				for (int j = 0; dep != null && j < tasks.size(); j++) {
					for (Task u = (Task) tasks.elementAt(j); u != null; u = u.getParent()) {
						if (u == dep) {
							if (!done[j]) return -1;
							ready = Math.max(ready, end[j]);
							break;
						}
					}
				}
			}
		}
		return ready;
	}

	/** The ids of the task's predecessors and, under a serial parent, of its previous sibling. */
	private static Vector dependencies(Task t) {
		Vector deps = PEUtil.splitString(t.predecessors, ';');
		if (t.getParent() != null && t.getParent().serial == 1 && t.getSibling() != null) deps.addElement(t.getSibling().id);
		return deps;
	}

	/** Who works on the task: its assignee, the parent's (-1) or the assigner (-2). */
	private static String assignee(Task t) {
		while (Task.ASSIGNED_TO_SAME_AS_PARENT.equals(t.assignedTo) && t.getParent() != null) t = t.getParent();
		return Task.ASSIGNED_TO_SAME_AS_ASSIGNED_BY.equals(t.assignedTo) ? t.assignedBy : t.assignedTo;
	}

	private void spanSubtasks(Task t) {
		String start = "", end = "";
		for (int i = 0; i < t.getChildren().size(); i++) {
			Task c = t.getChildAt(i);
			if (c.getChildren().size() > 0) spanSubtasks(c);
			if (!"".equals(c.estStartedDate) && ("".equals(start) || c.estStartedDate.compareTo(start) < 0)) start = c.estStartedDate;
			if (c.estCompletedDate.compareTo(end) > 0) end = c.estCompletedDate;
		}
		if (!"".equals(start)) t.estStartedDate = start;
		if (!"".equals(end)) t.estCompletedDate = end;
	}

	/** The imported tasks go under param1, or under import_root_task_id when no task is given. */
	private Task importParent(HTTPRequest r) {
		String id = r.getParameter("param1");
		return taskTree.findTask(id == null || "".equals(id) ? importRootTaskId : id);
	}

	/** The n-th imported task has the id guid_n, so a replayed import makes the same ids. */
	private Task newImportTask(String userId, String guid, int n) {
		Task t = new Task(guid + "_" + n);
		if (guid == null || taskTree.findTask(t.id) != null) t.assumeNewId(taskTree);
		t.assignedBy = userId;
		t.createdBy = userId;
		t.updatedBy = userId;
		return t;
	}

	private static String hex2String(String hex) {
		byte[] b = new byte[hex == null ? 0 : hex.length() / 2];
		PEUtil.fromHexString(hex, b);
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * param2 is the hex encoded text; each line becomes a task under the import parent. As in
	 * ImportTextDialog: param3 "1" imports the first line too, param4 the column separator (0 tab,
	 * 1 comma, 2 semicolon), param5 the task fields of the columns (';'-joined, "" skips a column).
	 * Without param5 the first line names the fields.
	 */
	private String serviceImportTextFile(String userId, HTTPRequest r) {
		Task parent = importParent(r);
		if (parent == null) return "-6";
		Vector lines = PEUtil.splitString(hex2String(r.getParameter("param2")).replace("\r\n", "\n").replace('\r', '\n'), '\n');
		String separator = PEUtil.null2Empty(r.getParameter("param4"));
		char sep = "1".equals(separator) ? ',' : "2".equals(separator) ? ';' : '\t';
		String fieldList = r.getParameter("param5");
		int first = "1".equals(r.getParameter("param3")) ? 0 : 1;
		Vector fields = PEUtil.splitString(fieldList, ';');
		if (fieldList == null || "".equals(fieldList)) {
			fields = PEUtil.splitString((String) lines.elementAt(0), sep, '"', '"', true, false, true);
			first = 1;
		}
		for (int i = first; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if ("".equals(line.trim())) continue;
			Vector cells = PEUtil.splitString(line, sep, '"', '"', true, false, true);
			Task t = newImportTask(userId, r.getParameter("guid"), i);
			for (int j = 0; j < cells.size() && j < fields.size(); j++) {
				String field = ((String) fields.elementAt(j)).trim();
				if (!"".equals(field)) t.setAttributeValue(field, ((String) cells.elementAt(j)).trim());
			}
			if ("".equals(t.id) || taskTree.findTask(t.id) != null) t.assumeNewId(taskTree);
			parent.addChild(t);
		}
		return "0";
	}

	/**
	 * param2 is a hex encoded project plan in MS Project XML: its tasks (not the project summary)
	 * become tasks under the import parent, nested by outline number, with predecessor links and
	 * the first assigned resource that names a user.
	 */
	private String serviceImportMSProjectXml(String userId, HTTPRequest r) {
		Task parent = importParent(r);
		if (parent == null) return "-6";
		org.w3c.dom.Document doc;
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			doc = factory.newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(hex2String(r.getParameter("param2")))));
		}
		catch (Exception e) {
			return "-2";
		}
		Hashtable users = new Hashtable();
		org.w3c.dom.NodeList list = doc.getElementsByTagName("Resource");
		for (int i = 0; i < list.getLength(); i++) {
			Unit u = unitTree.findUserByName(msText(list.item(i), "Name"));
			if (u != null) users.put(msText(list.item(i), "UID"), u.id);
		}
		Hashtable assigned = new Hashtable();
		list = doc.getElementsByTagName("Assignment");
		for (int i = 0; i < list.getLength(); i++) {
			Object u = users.get(msText(list.item(i), "ResourceUID"));
			if (u != null && !assigned.containsKey(msText(list.item(i), "TaskUID"))) assigned.put(msText(list.item(i), "TaskUID"), u);
		}
		Task imported = new Task("import");
		Vector all = new Vector();
		list = doc.getElementsByTagName("Task");
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Node e = list.item(i);
			if ("0".equals(msText(e, "OutlineLevel")) || "1".equals(msText(e, "IsNull"))) continue;
			Task t = newImportTask(userId, r.getParameter("guid"), i);
			t.UID = msText(e, "UID");
			t.wbs = msText(e, "OutlineNumber");
			t.title = msText(e, "Name");
			t.goalDescr = msText(e, "Notes");
			t.estStartedDate = msDate(e, "Start");
			t.estCompletedDate = msDate(e, "Finish");
			t.startedDate = msDate(e, "ActualStart");
			t.completedDate = msDate(e, "ActualFinish");
			t.dueDate = msDate(e, "Deadline");
			int percent = PEUtil.string2Int(msText(e, "PercentComplete"));
			t.status = percent >= 100 ? Task.STATUS_COMPLETED : percent > 0 ? Task.STATUS_STARTED : Task.STATUS_NOT_STARTED;
			if (!"1".equals(msText(e, "Summary"))) {
				t.workDone = msHours(msText(e, "ActualWork"));
				t.workLeft = msHours("".equals(msText(e, "RemainingWork")) ? msText(e, "Work") : msText(e, "RemainingWork"));
			}
			t.assignedTo = PEUtil.null2Empty((String) assigned.get(t.UID));
			for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if ("PredecessorLink".equals(n.getNodeName())) t.addPredecessor(msText(n, "PredecessorUID"));
			}
			int dot = t.wbs.lastIndexOf('.');
			Task p = dot < 0 ? null : imported.findTaskFromWbs(t.wbs.substring(0, dot));
			(p == null ? imported : p).addChild(t);
			all.addElement(t);
		}
		for (int i = 0; i < all.size(); i++) {
			Task t = (Task) all.elementAt(i);
			Vector uids = PEUtil.splitString(t.predecessors, ';');
			t.predecessors = "";
			for (int j = 0; j < uids.size(); j++) {
				Task p = imported.findTaskFromUID((String) uids.elementAt(j));
				if (p != null && p != imported) t.addPredecessor(p.id);
			}
		}
		for (int i = 0; i < imported.getChildren().size(); i++) parent.addChild(imported.getChildAt(i));
		return "0";
	}

	private static String msText(org.w3c.dom.Node e, String name) {
		for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName())) return n.getTextContent().trim();
		}
		return "";
	}

	private static String msDate(org.w3c.dom.Node e, String name) {
		String s = msText(e, name);
		return s.length() < 10 ? "" : s.substring(0, 10);
	}

	private static double msHours(String duration) {
		try {
			return java.time.Duration.parse(duration).getSeconds() / 3600.0;
		}
		catch (Exception e) {
			return 0.0;
		}
	}

	//----------------------------------------------------------------------
	// SCHEDULED JOBS, MAIL AND STYLESHEETS
	//----------------------------------------------------------------------

	/** Runs a service as the given user without a login, as the timers do. */
	private String localCommand(String userId, String command, String param1, String param2) {
		HTTPRequest request = new HTTPRequest();
		request.setCommand(command);
		request.addParameter("param1", param1);
		request.addParameter("param2", param2);
		synchronized (this) {
			return executeCommand(command, request, userId);
		}
	}

	/**
	 * Starts the tasks not started whose timer (timer_action auto start, Task.timeToStartOrComplete)
	 * has come, whose auto_start_if holds, or that start automatically (auto_start) with all their
	 * predecessors completed; completes the tasks whose timer (auto complete) has come or whose
	 * auto_complete_if holds. Empty date and time mean now.
	 */
	public void updateStatus(String currentDate, String currentTime) {
		Date now = new Date();
		String date = "".equals(currentDate) ? dayFormat().format(now) : currentDate;
		String time = "".equals(currentTime) ? new SimpleDateFormat("HH:mm").format(now) : currentTime;
		synchronized (this) {
			Vector tasks = new Vector();
			collectTasks(taskTree, tasks);
			for (int i = tasks.size() - 1; i >= 0; i--) {
				Task t = (Task) tasks.elementAt(i);
				if (!t.isTask() || t.status == Task.STATUS_COMPLETED) continue;
				boolean timer = t.timeToStartOrComplete(unitTree, date, time);
				if (t.status == Task.STATUS_NOT_STARTED && ((timer && t.timerAction == Task.TIMER_ACTION_AUTO_START)
						|| (!"".equals(t.autoStartIf.trim()) && Task.isMatch(t, unitTree, t.autoStartIf, "", date))
						|| (t.autoStart == 1 && predecessorsCompleted(t)))) {
					localCommand(assignee(t), "startTask", t.id, null);
				}
				if ((timer && t.timerAction == Task.TIMER_ACTION_AUTO_COMPLETE)
						|| (!"".equals(t.autoCompleteIf.trim()) && Task.isMatch(t, unitTree, t.autoCompleteIf, "", date))) {
					localCommand(assignee(t), "completeTask", t.id, "");
				}
			}
		}
	}

	private boolean predecessorsCompleted(Task t) {
		Vector deps = dependencies(t);
		boolean any = false;
		for (int i = 0; i < deps.size(); i++) {
			Task p = taskTree.findTask((String) deps.elementAt(i));
			if (p != null && p.status != Task.STATUS_COMPLETED) return false;
			any |= p != null;
		}
		return any;
	}

	/** Every minute: a minute of work done on each user's current task that is not completed. */
	public synchronized void updateCurrentTask() {
		if (taskTree == null || unitTree == null) {
			return;
		}
		String today = today();
		Vector users = unitTree.getUsers();
		for (int i = 0; i < users.size(); i++) {
			String id = ((User) users.elementAt(i)).currentTaskId;
			Task t = "".equals(id) ? null : taskTree.findTask(id);
			if (t != null && t.status != Task.STATUS_COMPLETED) {
				t.workDone += 1 / 60.0;
				Properties details = PEUtil.parseSettings(t.workDoneDetails);
				double hours = PEUtil.string2Double(details.getProperty(today)) + 1 / 60.0;
				details.setProperty(today, Double.toString(Math.round(hours * 10000) / 10000.0));
				t.workDoneDetails = PEUtil.createSettings(details);
			}
		}
	}

	/**
	 * What TaskProcessor does, on the server: each task in the task_processor_user's task list with
	 * no result yet is started and its goal description run by ProcessService (with these services
	 * for "call"); a result completes the task, an error becomes its result description.
	 */
	public void processTaskProcessorTasks() {
		User user = taskProcessorUser == null || unitTree == null ? null : unitTree.findUser(taskProcessorUser);
		if (user == null) return;
		XMLContainer xml = new XMLContainer();
		xml.addXMLString(localCommand(user.id, "getYourTaskList", null, null));
		Vector paths = xml.getInstanceComponents("task_list");
		for (int i = 0; i < paths.size(); i++) {
			Task t = new Task(xml, (String) paths.elementAt(i), false);
			if (!"".equals(t.resultDescr.trim())) continue;
			localCommand(user.id, "startTask", t.id, null);
			String response = new ProcessService().process(t, null, this, user.id, user.getPassword());
			if (PEUtil.responseOk(response) && !"".equals(response)) {
				localCommand(user.id, "completeTask", t.id, response);
			}
			else if (!"".equals(response)) {
				synchronized (this) {
					Task task = taskTree.findTask(t.id);
					if (task != null) {
						Task before = snapshotTask(task);
						task.resultDescr = response;
						addHistoryEntry(task, before, user.id);
					}
				}
			}
		}
	}

	/** Mails the notifications that the changes since the last run call for (see notifications). */
	public void sendEmails() {
		Vector mails = new Vector();
		synchronized (this) {
			notified = notifications(noText(mailServerAddress) ? null : mails);
		}
		for (int i = 0; i < mails.size(); i++) {
			Object[] mail = (Object[]) mails.elementAt(i);
			String error = sendMail(mailServerAddress, mailServerUserId, mailServerPassword, mailServerEmail,
				(String) mail[0], (String) mail[1], (String) mail[2], (File[]) mail[3]);
			if (error != null) {
				flowLog("Failed to send email to " + mail[0] + ": " + error);
			}
		}
	}

	/**
	 * Imports the mails of the incoming (POP3) mailbox as tasks under import_root_task_id: the
	 * subject is the title, the text the goal, the sender (by e-mail address) the assigner, and the
	 * root task's assignee the assignee. The tasks are saved before the mails leave the mailbox.
	 */
	public void getEmails() {
		if (noText(incomingMailServerAddress) || taskTree == null || taskTree.findTask(importRootTaskId) == null) {
			return;
		}
		Store store = null;
		Folder inbox = null;
		try {
			store = Session.getInstance(mailProperties()).getStore("pop3");
			store.connect(mailHost(incomingMailServerAddress), mailPort(incomingMailServerAddress, 110),
				incomingMailServerUserId, incomingMailServerPassword);
			inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			Message[] mails = inbox.getMessages();
			Vector tasks = new Vector();
			for (int i = 0; i < mails.length; i++) {
				Task t = new Task();
				t.assumeNewId(taskTree);
				t.title = PEUtil.null2Empty(mails[i].getSubject());
				t.goalDescr = mailText(mails[i]);
				Unit sender = mails[i].getFrom() == null ? null
					: unitTree.findUserByEmail(((InternetAddress) mails[i].getFrom()[0]).getAddress());
				t.assignedBy = t.createdBy = t.updatedBy = sender == null ? "" : sender.id;
				tasks.addElement(t);
			}
			synchronized (this) {
				Task root = taskTree.findTask(importRootTaskId);
				for (int i = 0; root != null && i < tasks.size(); i++) {
					Task t = (Task) tasks.elementAt(i);
					t.assignedTo = root.assignedTo;
					root.addChild(t);
					mails[i].setFlag(Flags.Flag.DELETED, true);
				}
				if (root != null && mails.length > 0) {
					saveXMLFiles(false);
				}
			}
			inbox.close(true);
			store.close();
		}
		catch (Exception e) {
			flowLog("Failed to get emails: " + e.toString());
		}
		finally {
			try {
				if (inbox != null && inbox.isOpen()) {
					inbox.close(false);
				}
				if (store != null && store.isConnected()) {
					store.close();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/** null when the mail was sent, else what went wrong */
	public String sendTestMail(String fromEmail, String toEmail, String subject, String text,
			String mailServer, String mailServerUserId, String mailServerPassword) {
		return sendMail(mailServer, mailServerUserId, mailServerPassword, fromEmail, toEmail, subject, text, new File[0]);
	}

	//----------------------------------------------------------------------
	// MAIL
	//----------------------------------------------------------------------

	private static final int NEW_TASK = 0, CHANGED_TASK = 1, STARTED_TASK = 2, COMPLETED_TASK = 3, NEW_MESSAGE = 4,
		UPDATED_MESSAGE = 5;
	private static final String[] MAIL_SUBJECTS = { "id_mail_new_task", "id_mail_changed_task", "id_mail_started_task",
		"id_mail_completed_task", "id_mail_new_message", "id_mail_updated_message" };
	/** Each task and message as it was at the last look (String[]), by id. */
	private Hashtable notified = new Hashtable();

	/**
	 * Compares each task and message with the last look and, into mails unless null, puts the mails
	 * for the users who asked for them (notify_*), leaving out whoever made the change: a task's
	 * new assignee gets notify_new_task, its assigner notify_by_started_task,
	 * notify_by_completed_task or else notify_by_changed_task; the receivers and the writer of a
	 * message get notify_new_message or notify_updated_message.
	 * @return the new look
	 */
	private Hashtable notifications(Vector mails) {
		Hashtable state = new Hashtable();
		if (taskTree == null || unitTree == null) {
			return state;
		}
		taskNotifications(taskTree, state, mails);
		Vector messages = messageContainer.getMessages();
		for (int i = 0; i < messages.size(); i++) {
			InstantMessage m = (InstantMessage) messages.elementAt(i);
			String[] now = { m.getTo(), PEUtil.null2Empty(m.getMessage()) };
			String[] before = (String[]) notified.get("message " + m.getId());
			if (!"".equals(now[1])) {
				state.put("message " + m.getId(), now);
			}
			if (mails != null && !"".equals(now[1]) && (before == null || !before[1].equals(now[1]))) {
				queueMails(mails, m.getTo() + Unit.unitSeparator + m.getCreatedBy(), before == null ? NEW_MESSAGE : UPDATED_MESSAGE,
					m.getUpdatedBy(), PEUtil.truncateText(m.getMessage(), 60), m.getMessage(), null);
			}
		}
		return state;
	}

	private void taskNotifications(Task t, Hashtable state, Vector mails) {
		if (t.getParent() != null && t.objectType == Task.OBJECT_TYPE_TASK) {
			String[] now = { t.assignedTo, PEUtil.int2String(t.status), t.updatedDate };
			String[] before = (String[]) notified.get(t.id);
			state.put(t.id, now);
			boolean statusChanged = before != null && !before[1].equals(now[1]);
			int kind = before == null || !before[0].equals(now[0]) ? NEW_TASK
				: statusChanged && t.status == Task.STATUS_STARTED ? STARTED_TASK
				: statusChanged && t.status == Task.STATUS_COMPLETED ? COMPLETED_TASK
				: !before[2].equals(now[2]) ? CHANGED_TASK : -1;
			if (mails != null && kind != -1) {
				queueMails(mails, kind == NEW_TASK ? t.assignedTo : t.assignedBy, kind, t.updatedBy, t.title, taskText(t), t);
			}
		}
		for (int i = 0; i < t.getChildren().size(); i++) {
			taskNotifications((Task) t.getChildren().elementAt(i), state, mails);
		}
	}

	private void queueMails(Vector mails, String unitIds, int kind, String changedBy, String title, String text, Task task) {
		Vector ids = unitTree.splitUnitIdList(unitIds);
		Vector done = new Vector();
		for (int i = 0; i < ids.size(); i++) {
			User u = unitTree.findUser((String) ids.elementAt(i));
			if (u == null || done.contains(u) || u.id.equals(changedBy) || noText(u.email)) {
				continue;
			}
			int[] wanted = { u.notifyNewTask, u.notifyByChangedTask, u.notifyByStartedTask, u.notifyByCompletedTask,
				u.notifyNewMessage, u.notifyUpdatedMessage };
			if (wanted[kind] == 1) {
				done.addElement(u);
				mails.addElement(new Object[] { u.email, translate(MAIL_SUBJECTS[kind]) + ": " + title, text,
					task != null && u.notifyWithAttachments == 1 ? attachmentFiles(task) : new File[0] });
			}
		}
	}

	private String taskText(Task t) {
		String[] labels = { "id_title", "id_goal", "id_assigned_by", "id_assigned_to", "id_due_date", "id_task_id" };
		String[] names = { "title", "goal_descr", "assigned_by_name", "assigned_to_name", "due_date", "id" };
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			s.append(translate(labels[i])).append(": ").append(PEUtil.null2Empty(t.getAttributeValue(names[i], unitTree))).append("\r\n");
		}
		return s.toString();
	}

	private File[] attachmentFiles(Task t) {
		Vector files = new Vector();
		Vector names = PEUtil.splitString(t.attachment, Task.ATTACH_SEP);
		for (int i = 0; i < names.size(); i++) {
			File f = attachmentFile(t.id, (String) names.elementAt(i));
			if (f != null && f.isFile()) {
				files.addElement(f);
			}
		}
		return (File[]) files.toArray(new File[0]);
	}

	/** Sends through the SMTP server ("host" or "host:port", else mail_server_port); null when sent, else the error. */
	private String sendMail(String server, String userId, String password, String from, String to, String subject,
			String text, File[] attachments) {
		try {
			Properties p = mailProperties();
			p.put("mail.smtp.host", mailHost(server));
			p.put("mail.smtp.port", PEUtil.int2String(mailPort(server, mailServerPort)));
			p.put("mail.smtp.starttls.enable", "true");
			MimeMessage m = new MimeMessage(Session.getInstance(p));
			if (noText(from)) {
				m.setFrom();
			}
			else {
				m.setFrom(new InternetAddress(from));
			}
			m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			m.setSubject(subject, "UTF-8");
			m.setSentDate(new Date());
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart part = new MimeBodyPart();
			part.setText(text, "UTF-8");
			parts.addBodyPart(part);
			for (int i = 0; i < attachments.length; i++) {
				part = new MimeBodyPart();
				part.attachFile(attachments[i]);
				parts.addBodyPart(part);
			}
			m.setContent(parts);
			if (noText(userId)) {
				Transport.send(m);
			}
			else {
				Transport.send(m, userId, password);
			}
			return null;
		}
		catch (Exception e) {
			return e.toString();
		}
	}

	private static Properties mailProperties() {
		Properties p = new Properties();
		p.put("mail.smtp.connectiontimeout", "30000");
		p.put("mail.smtp.timeout", "30000");
		p.put("mail.pop3.connectiontimeout", "30000");
		p.put("mail.pop3.timeout", "30000");
		return p;
	}

	/** The first text/plain part */
	private static String mailText(Part p) throws Exception {
		if (p.isMimeType("text/plain")) {
			return (String) p.getContent();
		}
		if (p.isMimeType("multipart/*")) {
			Multipart parts = (Multipart) p.getContent();
			for (int i = 0; i < parts.getCount(); i++) {
				String text = mailText(parts.getBodyPart(i));
				if (!"".equals(text)) {
					return text;
				}
			}
		}
		return "";
	}

	private static boolean noText(String s) {
		return s == null || "".equals(s);
	}

	private static String mailHost(String address) {
		int i = address.indexOf(':');
		return i == -1 ? address : address.substring(0, i);
	}

	private static int mailPort(String address, int port) {
		int i = address.indexOf(':');
		return i == -1 ? port : PEUtil.string2Int(address.substring(i + 1), port);
	}

	/**
	 * Writes stylesheet (in the stylesheets folder) from template there: [title], [headers] and
	 * [cells] are replaced by the title and, for each known column, a header and an attribute cell.
	 * The rows keep the order the service sorted them in.
	 */
	public void createStylesheet(String sortType, String sortUp, String visibleColumns, String title,
			String userId, String stylesheet, String template) {
		String dir = PEUtil.getDataRootPath() + stylesheetsDirectory + "/";
		String xsl = PEUtil.loadXmlFile(dir + template);
		if (xsl == null) {
			flowLog("Failed to read " + dir + template);
			return;
		}
		StringBuffer headers = new StringBuffer();
		StringBuffer cells = new StringBuffer();
		Vector columns = PEUtil.splitString(PEUtil.null2Empty(visibleColumns), ';');
		for (int i = 0; i < columns.size(); i++) {
			String column = ((String) columns.elementAt(i)).trim();
			if (Task.getAttributeId(column) != null) {
				headers.append("<th>").append(htmlEscape(translate(Task.getAttributeId(column)))).append("</th>");
				cells.append("<td><xsl:value-of select=\"@").append(column).append("\"/></td>");
			}
		}
		saveXMLFile(dir + stylesheet, xsl.replace("[title]", htmlEscape(title)).replace("[headers]", headers.toString())
			.replace("[cells]", cells.toString()));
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
