package pe;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

//---------------------------------------------------------------------
/*
  The TaskProcessor process should be adapted to the contents of the
  process service used for a project using a specific process.
*/
public class TaskProcessor
{
  private static final String TITLE = "Task Processor 2009:5";
  private Client remoteServer = null;

  private TaskProcessorDialog serverDialog = null;

  private boolean visibleGui = true;
  /**
   * The update interval to check for new tasks
   * This value can be specified in the task_processor.properties.
   */
  private int updateInterval = 0;

  private boolean logging = true;
  // logging data---------------------------------------------------------------
  private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

  private ProcessService processService = null;

  /**
   * The user id
   */
  private String remoteUserId = null;
  /**
   * The password
   */
  private String remotePassword = null;

  //---------------------------------------------------------------------
  public TaskProcessor()
  {
    // The data root has to be set first, because the log file and the properties file paths below
    // are both built from getDataRootPath().
    PEUtil.setDataRootPath("PROJECT_ENGINE_PROCESSOR_DATA", "");
    // initialize server
    if (initServer())
    { // server initialized ok
      // The dialog, and the timer it owns, is only created when the properties loaded. If loading
      // fails, process() is never called. updateInterval is passed here after initServer() has
      // read it.
      serverDialog = new TaskProcessorDialog(this, TITLE, updateInterval,
                                             visibleGui, remoteServer);
      // This is logged after the dialog exists, so it also appears in the log window. Earlier
      // messages go only to the file.
      flowLog(TITLE+" is running");
    }
  }
  //---------------------------------------------------------------------
  /**
   * Initiate from properties
   * @return false if failed
   */
  public boolean initServer()
  {
    flowLog(TITLE+" is starting");

    // The client is created before the properties are read, so remoteServer is non-null even when
    // loading fails.
    remoteServer = new Client();
    if (activateRemoteServerProperties(remoteServer))
    {
      flowLog("Properties loaded");
      processService = new ProcessService();
      return true;
    }
    flowLog("Failed to load properties");
    return false;
  }
  //---------------------------------------------------------------------
  public static void main(String[] args)
  {
    new TaskProcessor();
  }
  //---------------------------------------------------------------------
  /**
   * Logs the string given to the log file except the result string which should
   * be sent as result string in the progress service.
   * @param message    the message to log
   */
  public void flowLog(String message)
  {
    // Each entry is the timestamp, two spaces, the message and CRLF.
    String currentDateString = simpleDateTime.format(new Date());
    String logMessage = new StringBuilder(currentDateString).append("  ").append(message).append("\r\n").toString();

    // set the log message in the dialog
    if (serverDialog != null)
    {
      // setLogText replaces the whole text, so the window shows only the latest message.
      serverDialog.setLogText(logMessage);
    }

    if (logging)
    {
      try
      {
        // The file is opened in append mode, so every call adds one line. Any failure, such as a
        // missing logs folder, is swallowed so logging never stops processing.
        FileOutputStream o = new FileOutputStream(new StringBuilder(PEUtil.getDataRootPath()).append("logs/taskProcessorLog.txt").toString(), true);
        o.write(logMessage.getBytes());
        o.close();
      }
      catch (Exception e)
      {  }
    }
  }

  //---------------------------------------------------------------------
  /**
   * Help function tries to read some ini values from file and uses the
   * values if successful.
   * @return  false if failed
   */
  public boolean activateRemoteServerProperties(Client remoteServer)
  {
    Properties properties = null;
    FileInputStream in = null;
    try
    {
      // A missing or unreadable file returns false and leaves the client without any settings.
      in = new FileInputStream(new StringBuilder(PEUtil.getDataRootPath()).append("settings/task_processor.properties").toString());
      properties = new java.util.Properties();
      properties.load(in);
    }
    catch (Exception e)
    {
      flowLog("Failed to load the task_processor.properties file");
      return false;
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (Exception e)
        {  }
      }
    }
    // server address
    String serverAddress = properties.getProperty("server_address");
    // port number
    int portNumber = PEUtil.string2Int(properties.getProperty("port_number"), 1234);
    // proxy server address
    String proxyServerAddress = properties.getProperty("proxy_server_address");
    // proxy port number
    int proxyPortNumber = PEUtil.string2Int(properties.getProperty("proxy_port_number"), 8080);
    // security mode
    int securityMode = PEUtil.string2Int(properties.getProperty("security_mode"), 0);
    String domain = properties.getProperty("domain", "");
    String proxyUserId = properties.getProperty("proxy_user_id", "");
    String proxyPassword = properties.getProperty("proxy_password", "");
    String proxyUrl = properties.getProperty("proxy_script_url", "");

    flowLog("Locating remote server at: "+serverAddress+" on port: "+PEUtil.int2String(portNumber));
    remoteServer.setServerAddress(serverAddress);
    remoteServer.setServerPort(portNumber);
    remoteServer.setSecurityMode(securityMode);
    remoteServer.setProxyServerAddress(proxyServerAddress);
    remoteServer.setProxyServerPort(proxyPortNumber);
    remoteServer.setDomain(domain);
    remoteServer.setProxyServerUserId(proxyUserId);
    remoteServer.setProxyServerPassword(proxyPassword);
    remoteServer.setProxyServerUrl(proxyUrl);

    // These default to the standard JDK truststore name and its default password when the keys are
    // absent.
    String truststore = properties.getProperty("truststore", "cacerts");
    String truststorePassword = properties.getProperty("truststore_password", "changeit");
    remoteServer.setTruststore(truststore);
    remoteServer.setTruststorePassword(truststorePassword);

    // get the remote user id
    remoteUserId = properties.getProperty("user_id");
    // A missing user_id falls back to "1".
    if (remoteUserId == null)
    {
      remoteUserId = "1";
    }
    flowLog("Remote user id: "+ remoteUserId);

    // get the remote password
    remotePassword = properties.getProperty("password");
    if (remotePassword == null)
    {
      remotePassword = "";
    }
    // Only a mask is logged, never the password itself.
    flowLog("Remote password: ********");
    // set the password and user id in the client as well
    remoteServer.setPassword(remoteUserId, remotePassword);

    // The value is in seconds; the dialog multiplies it by 1000 for its timer, so 30 gives 30000
    // ms. A value of 0 or less leaves the timer stopped.
    updateInterval = PEUtil.string2Int(properties.getProperty("update_interval"), 30);
    flowLog("Update interval: "+PEUtil.int2String(updateInterval));

    return true;
  }
  //---------------------------------------------------------------------
  /**
   * Checks if there are tasks to process.
   */
  public void process()
  {
    // This is null when set so through setRemoteServer(null).
    if (remoteServer == null)
    {
      return;
    }
    XMLContainer xmlContainer = new XMLContainer();
    String xmlResponse = remoteServer.callService("getYourTaskList");
    if (!PEUtil.responseOk(xmlResponse))
    {
      flowLog("Failed to retrieve task list from server");
      return;
    }
    xmlContainer.addXMLString(xmlResponse);

    Vector taskList = getTaskListFromContainer(xmlContainer);
    for (int i = 0; i<taskList.size(); i++)
    {
      Task t = (Task)taskList.elementAt(i);
      // Only tasks with an empty result description are processed. A failed task gets its error
      // stored as resultDescr and sent back, so later polls skip it as long as the server returns
      // that description.
      if ("".equals(t.resultDescr.trim()))
      { // begin processing of task
        // The counter is one-based with the total in parentheses, e.g. the third of five tasks
        // logs "3(5)".
        flowLog("Start processing task: "+PEUtil.int2String(i+1)+"("+taskList.size()+")"+" "+t.title);
        // signal we are about to start the task
        remoteServer.callService("startTask", t.id);

        // An empty response means nothing is reported back: no updateTask and no completeTask is
        // sent.
        String response = processService.process(t, remoteServer, remoteUserId, remotePassword);

        if (!("".equals(response)))
        {
          if (!PEUtil.responseOk(response))
          {
            flowLog("Failed to process task: "+response);
            t.resultDescr = response;
            // we failed and should report this back to the server
            XMLString xml = t.toXML(false);
            // On failure, the task with the error text as its result description goes back through
            // updateTask.
            response = remoteServer.callService("updateTask", xml.getCurrentXML());
            if (!PEUtil.responseOk(response))
            {
              flowLog("Failed to update task: "+t.title);
            }
          }
          else
          { // we are done with the task
            flowLog("Completed processing task: '"+t.title+"' with result: "+response);
            t.toXML(false);
            // On success, the response text itself is sent as the completion result.
            response = remoteServer.callService("completeTask", t.id, response);
            if (!PEUtil.responseOk(response))
            {
              flowLog("Failed to update task: "+t.title);
            }
          }
        }
      }
    }
  }

  /**
   * Returns a vector with tasks retrieved from a XML container
   * @param xmlContainer XMLContainer
   * @return the vector with tasks
   */
  private Vector getTaskListFromContainer(XMLContainer xmlContainer)
  {
    // Each entry is a path into the container, and each path becomes one Task, in the same order.
    Vector taskListInstances = xmlContainer.getInstanceComponents("task_list");
    Vector tasks = new Vector();
    for (int i = 0; i<taskListInstances.size(); i++)
    {
      String path = (String)taskListInstances.elementAt(i);
      Task task = new Task(xmlContainer, path, false);
      tasks.add(task);
    }
    return tasks;
  }
  //---------------------------------------------------------------------
  public Client getRemoteServer()
  {
    return remoteServer;
  }
  //---------------------------------------------------------------------
  public void setRemoteServer(Client remoteServer)
  {
    this.remoteServer = remoteServer;
  }
  //---------------------------------------------------------------------
}
