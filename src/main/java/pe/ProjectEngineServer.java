/*
 * Runs a server process that reads its settings from files under a data root, checks a license
 * key, configures one Services instance and then serves clients over a plain or TLS server socket,
 * giving each accepted connection its own ServiceThread. Startup happens inside the constructor:
 * initServer loads server.properties and pushes each value into Services. When startThread is
 * true, startProjectEngineServer then creates the dialog, replays the action log, starts the two
 * schedulers, opens the socket and starts the accept thread, in that order. The static peserver,
 * scheduler and saveScheduler are shared with the static shutdown paths stopServer and
 * shutdownHook, and the shutdownComplete flag makes sure only one of them saves. Every message
 * goes through the synchronized flowLog, which feeds the dialog, the Services log and a log file
 * chosen by weekday.
 */
package pe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.swing.JOptionPane;

public class ProjectEngineServer
  implements Runnable
{
  /**
   * Listening socket, created in startProjectEngineServer only when startThread is true; run
   * blocks on it and stopServer closes it.
   */
  public ServerSocket serverSocket;
  /**
   * Created fresh by initServer, which passes almost every setting from server.properties into it.
   */
  public Services service = null;

  /**
   * Runs this object's run method, the accept loop, once the socket is open.
   */
  public Thread serverThread;
  /**
   * Static formatter that puts the time stamp at the start of each line flowLog writes to a file.
   */
  private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Starts as true, so messages logged during initServer reach the log file before the "logging"
   * property is read at the end of that method.
   */
  private boolean logging = true;

  private Properties properties = null;
  /**
   * Passed to the MediaCache constructor at startup.
   */
  private static final int MEDIA_CACHE_SIZE = 2000000;

  /**
   * Appended to the translated application title shown in the dialog and in the "is running"
   * message.
   */
  public static final String VERSION = "2009:5";

  public static final String PRODUCT_RELEASE_DATE = "0906";
  /**
   * The initial value is always replaced by initServer, which falls back to 200 when the property
   * is absent or not a number.
   */
  private int maxNumberHistoryTasks = 500;
  /**
   * Stays 0 until initServer runs, then takes the port_number property or 1234 when it is absent.
   */
  private int port = 0;
  /**
   * Passed to the SaveScheduler; the default is 600 when save_interval is absent.
   */
  public int saveInterval;
  /**
   * 0 opens a plain ServerSocket; any other value opens a TLS socket built from keystore and
   * keystorePassword.
   */
  private int securityMode = 0;
  private String keystore;
  private String keystorePassword;
  /**
   * Non-null only when remote_connection is "on" and remote_server.properties loaded; recovered
   * commands are then sent through it instead of the local Services.
   */
  private Client remoteServer = null;
  /**
   * Set only by activateRemoteServerProperties (default 200), so it stays 0 without a remote
   * connection; it is passed to the Scheduler.
   */
  private int updateInterval = 0;
  /**
   * Decides whether the ServerDialog is created and whether errorDialog shows anything; it keeps
   * its default of true until visible_gui is read.
   */
  private boolean visibleGui = true;

  private ServerDialog serverDialog = null;
  private boolean createBackup;
  private String language;
  private Properties mimeTypeProperties = null;

  private String mailServerAddress = null;
  private String mailServerEmail = "";
  /**
   * Seconds passed to the Scheduler; reset from send_email_interval during initServer.
   */
  public int sendEmailInterval = 180;

  private String mailServerUserId = null;
  private String mailServerPassword = "";
  private long maxSizeAttachment;
  /**
   * Created in initServer; verifyLicenseKey stores the licensed number of concurrent users in it,
   * and updateOnlineUsers reads user stats from it.
   */
  public FloatingLicenseController floatingLicenseController = null;

  /**
   * Seconds between license checks; initServer holds it between 60 and 600.
   */
  private int licenseInterval = 300;

  /**
   * Seconds passed to the Scheduler; kept at 60 unless task_processor_interval is set.
   */
  private int taskProcessorInterval = 60;

  /**
   * Assigned by startServer only after the constructor returns, so it is still null during the
   * whole startup sequence.
   */
  public static ProjectEngineServer peserver;
  /**
   * Static so that stopServer and shutdownHook can stop it; it stays null when the server was
   * built without its thread.
   */
  private static Scheduler scheduler = null;
  private static SaveScheduler saveScheduler = null;

  /**
   * Set by whichever shutdown path runs first; stopServer sets it before System.exit, so the
   * shutdown hook started by that exit skips its second save.
   */
  private static boolean shutdownComplete = false;
  public static final String PRODUCT_VERSION_PERSONAL = "per";
  public static final String PRODUCT_VERSION_PROFESSIONAL = "pro";
  public static final String PRODUCT_VERSION_ENTERPRISE = "ent";
  public static final String PRODUCT_VERSION_ENTERPRISE_SCM = "scm";
  public static final String PRODUCT_VERSION_COMMONWARE = "com";
  /**
   * Overwritten in initServer with the product code chosen while the license key was parsed.
   */
  private String productVersion = "ent";

  /**
   * Filled by the private verifyLicenseKey and passed on to Services and to the remote client.
   */
  private String licenseExpirationDate = "";
  private MediaCache mediaCache;
  private static final String settingsDirectory = "settings";
  private static final String logsDirectory = "logs";
  /**
   * Relative to the data root; a non-empty file at startup is replayed into Services and then
   * emptied.
   */
  private static final String actionlogFilename = "logs/actionlog.txt";

  /**
   * Every replayed command is appended here, so the replayed commands stay on disk after the
   * action log is emptied.
   */
  private static final String recoveredlogFilename = "logs/recoveredlog.txt";

  /**
   * Full start, including the shutdown hook, schedulers, socket and accept thread.
   */
  public ProjectEngineServer()
  {
    startProjectEngineServer(true);
  }

  /**
   * With false, only the settings and Services are prepared; no socket, schedulers, dialog or
   * shutdown hook are created.
   */
  public ProjectEngineServer(boolean startThread)
  {
    startProjectEngineServer(startThread);
  }

  /**
   * Brings the server up in a fixed order and ends the process with System.exit when initServer
   * fails or the socket cannot be opened.
   */
  public void startProjectEngineServer(boolean startThread)
  {
    // Must come first, because every file path built below and in initServer starts with
    // PEUtil.getDataRootPath().
    PEUtil.setDataRootPath("PROJECT_ENGINE_SERVER_DATA", "");

    mediaCache = new MediaCache(MEDIA_CACHE_SIZE);

    // The hook is registered only for a full start, so a server built without its thread never
    // saves on JVM exit.
    if (startThread) {
      MyShutdownHook shutdownHook = new MyShutdownHook();
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    if (initServer()) {
      String title = new StringBuilder(String.valueOf(this.service.translate("id_app_title"))).append(" ").append(VERSION).toString();

      if (startThread) {
        if (this.visibleGui) {
          this.serverDialog = new ServerDialog(this, title, this.service, this.remoteServer);
        }

        // Replay runs before the schedulers start and before the socket opens, so no scheduled job
        // or client request can run between recovered commands.
        long length = PEUtil.getFileLength(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(actionlogFilename).toString());

        if (length > 0L) {
          flowLog("Found unsaved commands - starting automatic recovery");
          syncServices(actionlogFilename);
        }

        // The intervals passed here were all read by initServer (and by
        // activateRemoteServerProperties for the update interval).
        scheduler = new Scheduler(this, this.service);
        scheduler.setSendEmailInterval(this.sendEmailInterval);
        scheduler.setRemoteServerUpdateInterval(this.updateInterval);
        scheduler.setLicenseInterval(this.licenseInterval);
        scheduler.setTaskProcessorInterval(this.taskProcessorInterval);
        scheduler.startTimers();
        saveScheduler = new SaveScheduler(this, this.service);
        saveScheduler.setSaveInterval(this.saveInterval);
        saveScheduler.startTimers();
        try
        {
          // Only the value 0 gives a plain socket; every other security mode goes through the TLS
          // factory.
          if (this.securityMode == 0) {
            this.serverSocket = new ServerSocket(this.port);
            flowLog("Socket connected, server is ready for client requests");
          }
          else {
            ServerSocketFactory sslFactory = getServerSocketFactory("TLS");
            // getServerSocketFactory returns null after a keystore failure; turning that into an
            // IOException sends it to the same exit path as a bind failure.
            if (sslFactory == null) {
              throw new IOException("Failed to load keystore");
            }
            this.serverSocket = sslFactory.createServerSocket(this.port);
            flowLog("Secure socket connected, server is ready for client requests");
          }
        } catch (IOException ioe) {
          flowLog(new StringBuilder("Can't connect to socket: ").append(ioe.toString()).toString());
          System.exit(0);
        }
      }
      // The accept thread starts only after serverSocket has been assigned, because run calls
      // accept on it right away.
      if (startThread) {
        this.serverThread = new Thread(this);
        this.serverThread.start();
      }

      flowLog(new StringBuilder(String.valueOf(title)).append(" is running").toString());
    } else {
      System.exit(0);
    }
  }

  /**
   * Appends one command line, ending in CRLF, to a file under the data root; the file is opened
   * and closed on every call, and any error is silently dropped.
   */
  public void syncLog(String filename, String command) {
    try {
      String commandLine = new StringBuilder(String.valueOf(command)).append("\r\n").toString();
      FileOutputStream o = new FileOutputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(filename).toString(), true);

      o.write(commandLine.getBytes());
      o.close();
    }
    catch (Exception e) {
    }
  }

  /**
   * Emptying comes after replay; loadScript catches its own exceptions, so the file is emptied
   * even when replay stopped part way.
   */
  public void syncServices(String filename) {
    loadScript(filename);
    clearScript(filename);
  }

  /**
   * Replays a file of commands, one per line, through the remote client when one is configured,
   * otherwise through the local Services.
   */
  public void loadScript(String filename) {
    FileInputStream in = null;
    try {
      in = new FileInputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(filename).toString());
      if (in == null) {
        return;
      }

      InputStreamReader inReader = new InputStreamReader(in);
      BufferedReader bufReader = new BufferedReader(inReader);

      int row = 1;
      while (true) {
        String nextCommand = bufReader.readLine();

        if (nextCommand == null) break;
        flowLog(new StringBuilder("Recovering command: ").append(nextCommand).toString());
        // Each command is copied to the recovered log before it runs, so a command that fails or
        // stops the replay is still on record.
        syncLog(recoveredlogFilename, nextCommand);

        String serviceResponse = null;
        if (getRemoteServer() != null) {
          serviceResponse = getRemoteServer().offLineCallService(nextCommand);
        }
        else {
          // The stored line is parsed back into a request, in the same form a client would send
          // it.
          HTTPRequest request = new HTTPRequest();
          request.readRequest(nextCommand);

          // Action logging is turned off during the replay so the command is not appended again to
          // the log that is being read, and the earlier setting is restored afterwards.
          boolean actionLog = this.service.isUseActionlog();
          this.service.setUseActionlog(false);
          serviceResponse = this.service.serviceCommand(request);
          this.service.setUseActionlog(actionLog);
        }

        // A failed command is only logged; the loop moves on to the next line.
        if (!PEUtil.responseOk(serviceResponse)) {
          errorLog(new StringBuilder("Failed to execute command with error: ").append(serviceResponse).toString());
        }
        row++;
      }

      in.close();
    }
    catch (Exception e) {
      errorLog(new StringBuilder("Failed to recover commands: ").append(e.toString()).toString());
      if (in != null)
        try {
          in.close();
        }
        catch (IOException localIOException)
        {
        }
    }
  }

  /**
   * Opening the file with append set to false cuts it to zero length; errors are ignored, so a
   * missing file stays missing.
   */
  public void clearScript(String filename)
  {
    try {
      FileOutputStream o = new FileOutputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(filename).toString(), false);

      o.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * JVM shutdown hook, registered by startProjectEngineServer, that hands over to the static
   * shutdownHook.
   */
  private class MyShutdownHook extends Thread
  {
    private MyShutdownHook()
    {
    }

    public void run() {
      ProjectEngineServer.shutdownHook();
    }
  }

  /**
   * Accept loop: each connection gets its own ServiceThread, so requests are served at the same
   * time, each on its own thread.
   */
  public void run()
  {
    while (true)
      try {
        Socket socket = this.serverSocket.accept();
        ServiceThread serviceThread = new ServiceThread(socket, this);

        serviceThread.start();
      }
      catch (SocketException e) {
        errorLog(new StringBuilder("Socket Exception: ").append(e.toString()).toString());
        break;
      } catch (Throwable e) {
        errorLog(new StringBuilder("Failed to accept socket: ").append(e.toString()).toString());
      }
  }

  /**
   * Reads server.properties and configures Services in a fixed order, returning false at the first
   * fatal problem; the caller then exits the process.
   */
  public boolean initServer()
  {
    flowLog("Server 2009:5 is starting");

    this.service = new Services();

    this.floatingLicenseController = new FloatingLicenseController();
    try
    {
      // Without this file nothing can be configured, so the method stops here.
      FileInputStream in = new FileInputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(settingsDirectory).append("/server.properties").toString());

      this.properties = new Properties();
      this.properties.load(in);
      in.close();
    } catch (Exception e) {
      flowLog("Failed to load the server.properties file");
      errorDialog("Failed to load the server.properties file"); return false;
    }

    // May be null, in which case getMimeType always returns null.
    this.mimeTypeProperties = loadMimeTypes();

    String visibleGuiStr = this.properties.getProperty("visible_gui", "yes");

    // Only the exact text "yes" turns the dialog on; any other value, including "Yes", turns it
    // off.
    if ("yes".equals(visibleGuiStr)) {
      this.visibleGui = true;
      flowLog("Visible GUI: yes");
    }
    else {
      this.visibleGui = false;
      flowLog("Visible GUI: no");
    }

    String portNumber = this.properties.getProperty("port_number");

    if (portNumber == null) {
      this.port = 1234;
    } else {
      this.port = PEUtil.string2Int(portNumber);
    }

    flowLog(new StringBuilder("Using port: ").append(this.port).toString());

    String maxHistoryTasks = this.properties.getProperty("max_nr_history_tasks");

    if (maxHistoryTasks == null) {
      this.maxNumberHistoryTasks = 200;
    } else {
      // A value that is not a number also gives 200.
      this.maxNumberHistoryTasks = PEUtil.string2Int(maxHistoryTasks.trim(), 200);
    }

    flowLog(new StringBuilder("Max number history tasks: ").append(this.maxNumberHistoryTasks).toString());

    String saveIntervalString = this.properties.getProperty("save_interval");

    if (saveIntervalString == null) {
      this.saveInterval = 600;
    }
    else{
      this.saveInterval = PEUtil.string2Int(saveIntervalString);
    }
    flowLog(new StringBuilder("Save interval in seconds: ").append(this.saveInterval).toString());

    // The license check runs before the edition checks below, because it is the step that records
    // the product version in Services.
    if (!verifyLicenseKey(false)) return false;

    this.service.setLicenseExpirationDate(this.licenseExpirationDate);

    // Copies the product code that the private verifyLicenseKey stored in Services, so the "pro"
    // checks below see the edition from the key.
    setProductVersion(this.service.getProductVersion());
    flowLog(new StringBuilder("Product Version: ").append(this.productVersion).toString());
    // Uses this class's string2Int, so a missing or non-numeric value gives mode 0.
    this.securityMode = string2Int(this.properties.getProperty("security_mode"), 0);
    flowLog(new StringBuilder("Security mode: ").append(int2String(this.securityMode)).toString());

    if (("pro".equals(getProductVersion())) && (this.securityMode != 0)) {
      flowLog("Professional edition can only use security mode 0");
      return false;
    }

    this.keystore = this.properties.getProperty("keystore");

    if (this.keystore == null) {
      this.keystore = "";
    }

    // The keystore path is logged only for mode 1, although every non-zero mode uses the keystore.
    if (this.securityMode == 1) {
      flowLog(new StringBuilder("Keystore: ").append(this.keystore).toString());
    }

    this.keystorePassword = this.properties.getProperty("keystore_password");

    if (this.keystorePassword == null) {
      this.keystorePassword = "";
    }

    if (this.securityMode == 1) {
      flowLog("Keystore password: ********");
    }

    this.language = this.properties.getProperty("language");

    if (this.language == null) {
      this.language = "English";
    }

    flowLog(new StringBuilder("Language: ").append(this.language).toString());

    this.mailServerAddress = this.properties.getProperty("mail_server_address");

    if (this.mailServerAddress != null) {
      flowLog(new StringBuilder("Outgoing Mail Server Address: ").append(this.mailServerAddress).toString());
    }

    // A missing property replaces the initial empty string with null; the same happens to
    // mailServerPassword below.
    this.mailServerEmail = this.properties.getProperty("mail_server_email");

    if (this.mailServerEmail != null) {
      flowLog(new StringBuilder("Mail Server Email: ").append(this.mailServerEmail).toString());
    }

    this.mailServerUserId = this.properties.getProperty("mail_server_user_id");

    if (this.mailServerUserId != null) {
      flowLog(new StringBuilder("Mail Server User Id: ").append(this.mailServerUserId).toString());
    }

    this.mailServerPassword = this.properties.getProperty("mail_server_password");

    if (this.mailServerPassword != null) {
      flowLog("Mail Server Password: ********");
    }

    String maxSizeAttachmentString = this.properties.getProperty("max_size_attachment");

    // Default attachment limit when max_size_attachment is absent.
    if (maxSizeAttachmentString == null) {
      this.maxSizeAttachment = 2000000L;
    } else {
      this.maxSizeAttachment = PEUtil.string2Long(maxSizeAttachmentString);
    }
    flowLog(new StringBuilder("Max size attachment: ").append(PEUtil.long2String(this.maxSizeAttachment)).toString());

    boolean loadDatabase = false;
    String loadDatabaseStr = this.properties.getProperty("load_database", "no");

    if ("yes".equals(loadDatabaseStr)) {
      loadDatabase = true;
      flowLog("Load Database: yes");
    }
    else {
      loadDatabase = false;
      flowLog("Load Database: no");
    }

    boolean saveDatabase = false;
    String saveDatabaseStr = this.properties.getProperty("save_database", "no");

    if ("yes".equals(saveDatabaseStr)) {
      saveDatabase = true;
      flowLog("Save Database: yes");
    }
    else {
      saveDatabase = false;
      flowLog("Save Database: no");
    }

    String directSaveStr = this.properties.getProperty("direct_save", "no");

    if ("yes".equals(directSaveStr)) {
      flowLog("Direct Save: yes");
      this.service.setDirectSave(true);
    }

    // The Professional edition rejects database loading or saving; with either flag on, startup
    // stops.
    if (("pro".equals(getProductVersion())) && ((loadDatabase) || (saveDatabase))) {
      flowLog("Professional edition can not be configured to use a database");
      return false;
    }

    // The directory and repository setters below are all called after this and before
    // initServices.
    this.service.initParameters(this.logging, this.maxNumberHistoryTasks, this.language, true, this.mailServerAddress, this.mailServerEmail, this.port, this.mailServerUserId, this.mailServerPassword, true, loadDatabase, saveDatabase, this.securityMode);

    String attachmentDirectory = this.properties.getProperty("attachment_directory");

    if (attachmentDirectory != null) {
      flowLog(new StringBuilder("Attachment directory: ").append(attachmentDirectory).toString());
      this.service.setAttachmentDirectory(attachmentDirectory);
    }

    String xmlDirectory = this.properties.getProperty("xml_directory");

    if (xmlDirectory != null) {
      flowLog(new StringBuilder("XML directory: ").append(xmlDirectory).toString());
      this.service.setXmlDirectory(xmlDirectory);
    }

    String backupDirectory = this.properties.getProperty("backup_directory");

    if (backupDirectory != null) {
      flowLog(new StringBuilder("Backup directory: ").append(backupDirectory).toString());
      this.service.setBackupDirectory(backupDirectory);
    }

    String deletedDirectory = this.properties.getProperty("deleted_directory");

    if (deletedDirectory != null) {
      flowLog(new StringBuilder("Deleted directory: ").append(deletedDirectory).toString());
      this.service.setDeletedDirectory(deletedDirectory);
    }

    String stylesheetsDirectory = this.properties.getProperty("stylesheets_directory");

    if (stylesheetsDirectory != null) {
      flowLog(new StringBuilder("Stylesheets directory: ").append(stylesheetsDirectory).toString());
      this.service.setStylesheetsDirectory(stylesheetsDirectory);
    }

    String iconsDirectory = this.properties.getProperty("icons_directory");

    if (iconsDirectory != null) {
      flowLog(new StringBuilder("Icons directory: ").append(iconsDirectory).toString());
      this.service.setIconsDirectory(iconsDirectory);
    }

    String repositoryUrl = this.properties.getProperty("repository_url");

    if (repositoryUrl != null) {
      flowLog(new StringBuilder("Repository URL: ").append(repositoryUrl).toString());
      this.service.setRepositoryUrl(repositoryUrl);
    }

    // A failure here stops startup, and the caller exits.
    if (!this.service.initServices()) {
      errorLog("Failed to initialize services");
      return false;
    }

    this.service.setFloatingLicenseController(this.floatingLicenseController);
    this.service.setMaxSizeAttachment(this.maxSizeAttachment);

    this.createBackup = false;
    String createBackupStr = this.properties.getProperty("create_backup");

    if (createBackupStr == null) {
      this.createBackup = false;
    } else if ("yes".equals(createBackupStr)) {
      this.createBackup = true;
    }
    if (this.createBackup) {
      flowLog("Create backup: yes");
    }
    else {
      flowLog("Create backup: no");
    }

    this.service.setCreateBackup(this.createBackup);

    // A Client is created first because activateRemoteServerProperties writes its settings into
    // it; if that file cannot be loaded, the connection is dropped again.
    String remoteConnection = this.properties.getProperty("remote_connection", "off");

    if ("on".equals(remoteConnection)) {
      this.remoteServer = new Client();

      if (activateRemoteServerProperties()) {
        flowLog("Remote connection: on");
      }
      else {
        flowLog("Remote connection: off");
        this.remoteServer = null;
      }
    }

    if (("pro".equals(getProductVersion())) && (this.remoteServer != null)) {
      flowLog("Professional edition can not be configured for a remote server connection");
      return false;
    }

    String sendEmailIntervalString = this.properties.getProperty("send_email_interval");

    if (sendEmailIntervalString == null) {
      this.sendEmailInterval = 180;
    } else {
      this.sendEmailInterval = PEUtil.string2Int(sendEmailIntervalString);
    }
    flowLog(new StringBuilder("Send email interval in seconds: ").append(this.sendEmailInterval).toString());

    String validateSubtypes = this.properties.getProperty("validate_subtypes");

    if ((validateSubtypes != null) && (validateSubtypes.equals("yes"))) {
      flowLog("Validating subtypes");
      this.service.setValidateSubtypes(true);
    }
    else {
      flowLog("Does not validate subtypes");
    }
    // The default keeps this value from being null; a value outside 60 to 600 is replaced by 300,
    // so 30 becomes 300, 600 stays and 601 becomes 300.
    String licenseIntervalStr = this.properties.getProperty("license_interval", "300");

    if (licenseIntervalStr != null) {
      this.licenseInterval = PEUtil.string2Int(licenseIntervalStr);
      if ((this.licenseInterval < 60) || (this.licenseInterval > 600)) {
        this.licenseInterval = 300;
      }

      flowLog(new StringBuilder("License check interval in seconds: ").append(PEUtil.int2String(this.licenseInterval)).toString());
    }

    String convertRoleToUser = this.properties.getProperty("convert_role_to_user", "no");

    this.service.setConvertRoleToUser("yes".equals(convertRoleToUser));

    if (this.service.isConvertRoleToUser()) {
      flowLog("Converting role to user");
    }

    String loginWithName = this.properties.getProperty("login_with_name", "no");

    this.service.setLoginWithName("yes".equals(loginWithName));

    if (this.service.isLoginWithName()) {
      flowLog("Login using name");
    }

    String mailServerPort = this.properties.getProperty("mail_server_port");

    if (mailServerPort != null) {
      flowLog(new StringBuilder("Mail server Port: ").append(mailServerPort).toString());
      this.service.setMailServerPort(PEUtil.string2Int(mailServerPort));
    }

    String taskProcessorUser = this.properties.getProperty("task_processor_user", "");

    // The default is an empty string, so the user is set only when the property has text.
    if ((taskProcessorUser != null) && (!"".equals(taskProcessorUser))) {
      flowLog(new StringBuilder("Task Processor User: ").append(taskProcessorUser).toString());
      this.service.setTaskProcessorUser(taskProcessorUser);
    }

    String taskProcessorIntervalString = this.properties.getProperty("task_processor_interval");

    if (taskProcessorIntervalString != null) {
      this.taskProcessorInterval = PEUtil.string2Int(taskProcessorIntervalString);
      // Logs the raw property text rather than the parsed number.
      flowLog(new StringBuilder("Task Processor interval in seconds: ").append(taskProcessorIntervalString).toString());
    }

    String incomingMailServerAddress = this.properties.getProperty("incoming_mail_server_address");

    if (incomingMailServerAddress != null) {
      this.service.setIncomingMailServerAddress(incomingMailServerAddress);
      flowLog(new StringBuilder("Incoming Mail Server Address: ").append(incomingMailServerAddress).toString());
    }

    String incomingMailServerUserId = this.properties.getProperty("incoming_mail_server_user_id");

    if (incomingMailServerUserId != null) {
      this.service.setIncomingMailServerUserId(incomingMailServerUserId);
      flowLog(new StringBuilder("Incoming Mail Server User Id: ").append(incomingMailServerUserId).toString());
    }

    String incomingMailServerPassword = this.properties.getProperty("incoming_mail_server_password");

    if (incomingMailServerPassword != null) {
      this.service.setIncomingMailServerPassword(incomingMailServerPassword);
      flowLog("Incoming Mail Server Password: ********");
    }

    String importRootTaskId = this.properties.getProperty("import_root_task_id");

    if (importRootTaskId != null) {
      this.service.setImportRootTaskId(importRootTaskId);
      flowLog(new StringBuilder("Import Root Task id: ").append(importRootTaskId).toString());
    }

    // Read last, so every message logged earlier in this method was written to the file whatever
    // this value is.
    String strLogging = this.properties.getProperty("logging", "on");

    if (strLogging.equals("on")) {
      flowLog("Logging is on");
      this.logging = true;
    }
    else {
      flowLog("Logging is off");
      this.logging = false;
    }
    this.service.setLogging(this.logging);
    
    return true;
  }

  /**
   * Returns false only when the key is missing or blocked; a key that fails to parse still lets
   * the server start, with one concurrent user. silent only suppresses the dialog.
   */
  public boolean verifyLicenseKey(boolean silent)
  {
    String licenseKey = this.properties.getProperty("license_key");

    if (licenseKey == null) {
      errorLog("No license_key property set");
      errorDialog("No license_key property set");
      return false;
    }if(isBlockedKey(licenseKey))
    {
    	 errorLog("License key is invalid or has expired");
    	 return false;
    }

    int noUsersInLicense = verifyLicenseKey(licenseKey);

    // A result of 0 is raised to 1, so an invalid or expired key still allows exactly one
    // simultaneous user.
    if (noUsersInLicense == 0) {
      errorLog("License key is invalid or has expired. Only one simultaneous user accepted");
      noUsersInLicense = 1;
      if (!silent)
        errorDialog("License key is invalid, has expired or is too old to be used with this version. Only one simultaneous user accepted, see the flowlogX.txt file for details");
    }
    this.floatingLicenseController.setNoFloatingLicenses(noUsersInLicense);
    flowLog(new StringBuilder("Floating number of users: ").append(noUsersInLicense).toString());
    return true;
  }

  public static void main(String[] args)
  {
    startServer();
  }

  public static void restartServer()
  {
  }

  /**
   * Stops both schedulers, saves the XML files, closes the listening socket (which ends the accept
   * loop) and exits; it relies on startServer having set peserver and on both schedulers existing.
   */
  public static void stopServer(String[] args)
  {
    peserver.flowLog("Shutting down the scheduler");
    scheduler.shutdownSheduler();
    saveScheduler.shutdownSheduler();
    peserver.flowLog("Shutting down the server");

    if (peserver.service != null) {
      peserver.service.saveXMLFiles(true);
    }
    peserver.closeConnection();
    try {
      peserver.serverSocket.close();
    } catch (Exception e) {
    }
    peserver.flowLog("The server has been shut down");
    // Set before System.exit so the shutdown hook that the exit starts does not save a second
    // time.
    shutdownComplete = true;
    System.exit(0);
  }

  /**
   * Runs on JVM exit when stopServer has not already finished; each scheduler is stopped only if
   * it was created, and the files are saved with the argument false instead of true.
   */
  public static void shutdownHook() {
    if (!shutdownComplete) {
      if (scheduler != null) {
        scheduler.shutdownSheduler();
      }
      if (saveScheduler != null) {
        saveScheduler.shutdownSheduler();
      }
      if ((peserver != null) && (peserver.service != null)) {
        peserver.service.saveXMLFiles(false);
      }
      shutdownComplete = true;
    }
  }

  /**
   * Error messages are always written to the log file, even when logging is off.
   */
  public void errorLog(String message) {
    flowLog(message, true, 0L);
  }

  public void flowLog(String message) {
    flowLog(message, false, 0L);
  }

  public void flowLog(String message, boolean isError) {
    flowLog(message, isError, 0L);
  }

  /**
   * Synchronized so that log lines from concurrent service threads are written one after another;
   * messages go to the dialog, the Services log and a file.
   */
  public synchronized void flowLog(String message, boolean isError, long duration) {
    if (this.serverDialog != null) {
      this.serverDialog.setLogText(message);
    }
    // peserver is null during construction, so the startup messages do not reach the Services log.
    if ((peserver != null) && (peserver.service != null)) {
      peserver.service.addToServerLog(message, duration);
    }
    // With logging off, only error messages reach the file.
    if ((this.logging) || (isError)) {
      Calendar c = Calendar.getInstance();
      // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so there are seven log files
      // and each one is reused a week later.
      int weekday = c.get(Calendar.DAY_OF_WEEK);

      String logFileName = new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(logsDirectory).append("/flowlog").append(weekday).append(".txt").toString();

      // The next day's file is emptied ahead of time, so when that day comes it starts with no
      // lines. For example, on Saturday (7) the line goes to flowlog7.txt and flowlog1.txt is
      // emptied.
      int nextWeekday = weekday + 1;

      if (nextWeekday > 7) {
        nextWeekday = 1;
      }
      String nextLogFileName = new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(logsDirectory).append("/flowlog").append(nextWeekday).append(".txt").toString();

      File file = new File(nextLogFileName);

      if ((file != null) && (file.length() > 0L)) {
        try {
          FileOutputStream o = new FileOutputStream(nextLogFileName, false);

          // Writing nothing with append set to false is what cuts the file to zero length.
          o.write("".getBytes());
          o.close();
        }
        catch (Exception e) {
        }
      }
      String currentDateString = simpleDateTime.format(new Date());
      String logMessage = new StringBuilder(String.valueOf(currentDateString)).append(" ").append(message).append("\r\n").toString();

      try
      {
        FileOutputStream o = new FileOutputStream(logFileName, true);

        o.write(logMessage.getBytes());
        o.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  public String int2String(int i)
  {
    return Integer.toString(i);
  }

  public int string2Int(String s) {
    return string2Int(s, 0);
  }

  /**
   * Returns otherwise for null or for any text Integer.parseInt rejects; for example "abc" or "
   * 12" (parseInt does not trim spaces) give otherwise, while "12" gives 12.
   */
  public int string2Int(String s, int otherwise) {
    if (s == null) {
      return otherwise;
    }
    try
    {
      return Integer.parseInt(s); } catch (Exception e) {
    }
    return otherwise;
  }

  /**
   * Tries the product codes in the fixed order pro, ent, scm, com; the first code the key parses
   * under becomes the product version in Services. Returns the licensed user count, or 0 when the
   * key is invalid.
   */
  private int verifyLicenseKey(String licenseKeyStr)
  {
    LicenseKey licenseKey = new LicenseKey();

    if (licenseKey.parseLicenseKey(licenseKeyStr, "pro")) {
      this.service.setProductVersion("pro");
    }
    else if (licenseKey.parseLicenseKey(licenseKeyStr, "ent")) {
      this.service.setProductVersion("ent");
    }
    else if (licenseKey.parseLicenseKey(licenseKeyStr, "scm")) {
      this.service.setProductVersion("scm");
    }
    else if (licenseKey.parseLicenseKey(licenseKeyStr, "com")) {
      this.service.setProductVersion("com");
    }
    else {
      flowLog("License key has incorrect size or checksum");
      this.licenseExpirationDate = "9912";
      return 0;
    }

    // Type "0" keys carry their own end month: an expired key gives 0, otherwise the key's user
    // count.
    if (licenseKey.getLicenseType().equals("0")) {
      this.licenseExpirationDate = licenseKey.getExpirationDate();

      if (licenseKey.hasExipred()) {
        flowLog(new StringBuilder("License key expired (YYMM): ").append(licenseKey.getExpirationDate()).toString());
        return 0;
      }
      flowLog(new StringBuilder("License key is valid until (YYMM): ").append(licenseKey.getExpirationDate()).toString());
      return licenseKey.getNoUsers();
    }

    // Other key types are instead checked against a release value equal to PRODUCT_RELEASE_DATE; a
    // key too old for it gives 0.
    this.licenseExpirationDate = "9912";

    if (licenseKey.productVersionValid("0906")) {
      flowLog(new StringBuilder("This license key can not be used with versions released after (YYMM): ").append(licenseKey.getExpirationDate()).append(" - OK").toString());

      return licenseKey.getNoUsers();
    }
    errorLog(new StringBuilder("This license key can not be used with versions released after (YYMM): ").append(licenseKey.getExpirationDate()).append(" - Invalid, only one user allowed").toString());

    return 0;
  }

  /**
   * For "TLS", builds a factory from the JKS keystore under the data root and returns null on any
   * failure; any other type gets the default plain factory.
   */
  private ServerSocketFactory getServerSocketFactory(String type)
  {
    if (type.equals("TLS")) {
      SSLServerSocketFactory ssf = null;
      try {
        // The same password opens the keystore and unlocks its private key; an empty password
        // becomes an empty array.
        char[] passphrase = this.keystorePassword.toCharArray();

        SSLContext ctx = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(this.keystore).toString());
        try {
          ks.load(ksIn, passphrase);
        } finally {
          ksIn.close();
        }

        kmf.init(ks, passphrase);
        // Null trust managers and a null random source make SSLContext use its default ones.
        ctx.init(kmf.getKeyManagers(), null, null);

        ssf = ctx.getServerSocketFactory();
        return ssf;
      } catch (Exception e) {
        flowLog(new StringBuilder("Failed to load keystore ").append(e.toString()).toString());
        return null;
      }
    }

    return ServerSocketFactory.getDefault();
  }

  /**
   * Loads remote_server.properties into the Client already stored in remoteServer, which must be
   * non-null; returns false only when the file cannot be read.
   */
  public boolean activateRemoteServerProperties()
  {
    Properties properties = null;
    try
    {
      FileInputStream in = new FileInputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(settingsDirectory).append("/remote_server.properties").toString());

      properties = new Properties();
      try {
        properties.load(in);
      } finally {
        in.close();
      }
    } catch (Exception e) {
      flowLog("Failed to load the remote_server.properties file"); return false;
    }
    String serverAdress = properties.getProperty("server_address");
    // Without a port_number the remote port defaults to 1234 and, below, the proxy port to 8080.
    int portNumber = string2Int(properties.getProperty("port_number"), 1234);

    String proxyServerAdress = properties.getProperty("proxy_server_address");
    int proxyPortNumber = string2Int(properties.getProperty("proxy_port_number"), 8080);

    // This local value shadows the field and configures only the remote client, not this server's
    // socket.
    int securityMode = string2Int(properties.getProperty("security_mode"), 0);

    String domain = properties.getProperty("domain", "");

    String proxyUserId = properties.getProperty("proxy_user_id", "");
    String proxyPassword = properties.getProperty("proxy_password", "");

    String proxyUrl = properties.getProperty("proxy_script_url", "");

    flowLog(new StringBuilder("Locating remote server at: ").append(serverAdress).append(" on port: ").append(int2String(portNumber)).toString());

    this.remoteServer.setServerAddress(serverAdress);
    this.remoteServer.setServerPort(portNumber);
    this.remoteServer.setSecurityMode(securityMode);

    this.remoteServer.setProxyServerAddress(proxyServerAdress);
    this.remoteServer.setProxyServerPort(proxyPortNumber);

    this.remoteServer.setDomain(domain);
    this.remoteServer.setProxyServerUserId(proxyUserId);
    this.remoteServer.setProxyServerPassword(proxyPassword);

    this.remoteServer.setProxyServerUrl(proxyUrl);

    String truststore = properties.getProperty("truststore", "cacerts");
    String truststorePassword = properties.getProperty("truststore_password", "changeit");

    this.remoteServer.setTruststore(truststore);
    this.remoteServer.setTruststorePassword(truststorePassword);

    // initServer calls this after the license check and setProductVersion, so the values copied
    // here are already final.
    this.remoteServer.getServices().setLicenseExpirationDate(this.licenseExpirationDate);
    this.remoteServer.getServices().setProductVersion(this.productVersion);

    String remoteUserId = properties.getProperty("user_id");

    // Without user_id, the user id "1" is used.
    if (remoteUserId == null) {
      remoteUserId = "1";
    }

    flowLog(new StringBuilder("Remote user id: ").append(remoteUserId).toString());

    String remotePassword = properties.getProperty("password");

    if (remotePassword == null) {
      remotePassword = "";
    }
    flowLog("Remote password: ********");

    this.remoteServer.setPassword(remoteUserId, remotePassword);

    // Default of 200 when update_interval is absent or not a number; the Scheduler receives it
    // later in startup.
    this.updateInterval = string2Int(properties.getProperty("update_interval"), 200);
    flowLog(new StringBuilder("Update interval: ").append(int2String(this.updateInterval)).toString());

    return true;
  }

  /**
   * Returns the mime type for the text after the last '.' in command, lower-cased, so a command
   * ending in ".PNG" is looked up under the key png. It returns null for texts shorter than 4
   * characters, for texts with no '.', and when no mime table was loaded.
   */
  public String getMimeType(String command)
  {
    if (this.mimeTypeProperties == null) {
      return null;
    }
    int length = command.length();
    if (length < 4) {
      return null;
    }

    Vector parts = PEUtil.splitString(command, '.');
    if (parts.size() < 2) {
      return null;
    }

    String last = (String)parts.lastElement();

    String type = this.mimeTypeProperties.getProperty(last.toLowerCase());
    return type;
  }

  /**
   * Returns null when mimetype.properties cannot be read, after logging the failure.
   */
  public Properties loadMimeTypes()
  {
    try {
      FileInputStream in = new FileInputStream(new StringBuilder(String.valueOf(PEUtil.getDataRootPath())).append(settingsDirectory).append("/mimetype.properties").toString());

      Properties properties = new Properties();
      try {
        properties.load(in);
      } finally {
        in.close();
      }

      return properties;
    } catch (Exception e) {
      flowLog("Failed to load the mimetype.properties file");
    }return null;
  }

  public void errorDialog(String text)
  {
    // Message type 0 is JOptionPane.ERROR_MESSAGE; nothing is shown when the GUI is off.
    if (this.visibleGui)
      JOptionPane.showMessageDialog(null, text, "Error Message", 0);
  }

  /**
   * Marks each user in the unit tree as online (1) when the license controller holds stats for
   * their id, otherwise as offline (0).
   */
  public void updateOnlineUsers()
  {
    Vector users = this.service.unitTree.getUsers();

    for (int i = 0; i < users.size(); i++) {
      User u = (User)users.elementAt(i);

      if (this.floatingLicenseController.findUserStat(u.id) == null)
        u.online = 0;
      else
        u.online = 1;
    }
  }

  public void closeConnection()
  {
  }

  public void closeServerDialog()
  {
    if (this.serverDialog != null)
      this.serverDialog.setVisible(false);
  }

  public int getPort()
  {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getSecurityMode() {
    return this.securityMode;
  }

  public void setSecurityMode(int securityMode) {
    this.securityMode = securityMode;
  }

  /**
   * The remote client is switched online only for the sync and the update, then switched back
   * offline.
   */
  public void syncWithRemoteServer() {
    if (this.remoteServer != null) {
      this.remoteServer.setOnLine(true);
      this.remoteServer.syncServices();
      this.remoteServer.updateFromServer();
      this.remoteServer.setOnLine(false);
    }
  }

  /**
   * peserver is assigned only after the constructor returns, and the constructor already runs
   * initServer, opens the socket and starts the accept thread.
   */
  public static void startServer() {
    peserver = new ProjectEngineServer();
  }

  public String getProductVersion() {
    return this.productVersion;
  }

  public void setProductVersion(String productVersion) {
    this.productVersion = productVersion;
  }

  /**
   * The ent, scm and com editions all count as Enterprise.
   */
  public boolean isProductVersionEnterprise() {
    if (("ent".equals(getProductVersion())) || ("scm".equals(getProductVersion())) || ("com".equals(getProductVersion()))) {
      return true;
    }

    return false;
  }

  /**
   * Only the scm and com editions count here.
   */
  public boolean isProductVersionEnterpriseScm() {
    if (("scm".equals(getProductVersion())) || ("com".equals(getProductVersion()))) {
      return true;
    }

    return false;
  }

  public boolean isProductVersionProfessional() {
    return "pro".equals(getProductVersion());
  }

  public FloatingLicenseController getFloatingLicenseController() {
    return this.floatingLicenseController;
  }

  public void setFloatingLicenseController(FloatingLicenseController floatingLicenseController) {
    this.floatingLicenseController = floatingLicenseController;
  }

  public Client getRemoteServer() {
    return this.remoteServer;
  }

  public void setRemoteServer(Client remoteServer) {
    this.remoteServer = remoteServer;
  }

  public MediaCache getMediaCache() {
    return this.mediaCache;
  }

  public void setMediaCache(MediaCache mediaCache) {
    this.mediaCache = mediaCache;
  }

  /**
   * Exact, case-sensitive match against one fixed key value.
   */
  private boolean isBlockedKey(String key)
  {
		if("e1f59380e2f19283e9fc9a88e4f69580".equals(key))
		{
			return true;
		}
		return false;
  }
}
