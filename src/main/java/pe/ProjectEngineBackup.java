/*
 * Runs a backup client that pulls six data sets from a remote service. It writes each one as a
 * UTF-8 XML file under the data root, and also writes a copy into a folder for the current
 * weekday. The constructor reads settings/backup.properties into a Client through initServer,
 * creates the dialog with the configured interval, and runs process once; after that, the dialog's
 * timer calls process on every tick. flowLog is shared by all steps: it stamps each message with
 * the time, shows it in the dialog when one exists, and appends it to backupLog.txt. Messages
 * logged before the dialog is built go only to the file.
 */
package pe;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;

public class ProjectEngineBackup {

    /**
     * Used as the window title and at the start of the "starting" and "running" log lines.
     */
    private final static String TITLE = "Project Engine Backup 2005:18"; 
    private Client remoteServer = null;
    private ProjectEngineBackupDialog serverDialog = null; 
    /**
     * When false, errorDialog shows nothing, and the dialog, which receives this value, builds no
     * window.
     */
    private boolean visibleGui = true;  
    /**
     * Seconds between timer-driven backups, filled from update_interval while the properties are
     * loaded; the dialog starts no timer when it is zero or less.
     */
    private int updateInterval = 0; 
    private boolean logging = true;
    /**
     * A single formatter is shared by all instances and threads, so flowLog locks on it, because
     * SimpleDateFormat is not safe for concurrent use and messages come from both the main thread
     * and the Swing timer.
     */
    private static SimpleDateFormat simpleDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Creates and runs the backup
     */
    public ProjectEngineBackup() {
        if (initServer()) {
            // The dialog is created only after the properties have been read, so it gets the
            // loaded updateInterval rather than the initial 0.
            serverDialog = new ProjectEngineBackupDialog(this, TITLE, updateInterval, visibleGui);
            flowLog(TITLE + " is running");
            // The first backup runs at once; later ones are started by the dialog's timer.
            process();
        }
        else
            System.exit(0);
    }

    /**
     * Here is the start of the Project Engine Backup.
     * The reading of setup properties also takes place.
     * @return always <code>true</code>; a failure to load the properties
     *         is only logged.
     */
    public boolean initServer() {
        flowLog(TITLE + " is starting");
        // activateRemoteServerProperties configures the client through this field, so the client
        // must exist before that call.
        remoteServer = new Client();

        // Activate properties 
        if (activateRemoteServerProperties()) {
            flowLog("Properties loaded");
        }
        else {
            flowLog("Failed to load properties");
            // With no client, a later saveXMLFiles fails at its first remote call and returns
            // false through its catch block.
            remoteServer = null;        
        }
        return true;
    }

    /**
     * Starts a new Project Engine object
     * @param  java.lang.String [] args
     */
    public static void main(String args[]) {
        // Create the backup
        new ProjectEngineBackup();
    }
  
    /**
     * This method write in the logfile.
     * @param  message  the message to log
     */
    public void flowLog(String message) {
        String currentDateString;
        // Locked because the static formatter is shared across threads.
        synchronized (simpleDateTime) {
            currentDateString = simpleDateTime.format(new Date());
        }
        // Each line ends with CR LF on every platform; setLogText replaces the dialog text, so the
        // window shows only the newest message while the file keeps them all.
        String msg = currentDateString + "  " + message + "\r\n";
        
        // Display log on the screen
        if (serverDialog!=null)
            serverDialog.setLogText(msg);
        
        // Write log to file
        if (logging) {
            FileOutputStream  out = null;
            try {
                // The file is opened in append mode and closed on every call, so each message is
                // written at once; if the write fails, the message appears only on screen.
                out = new FileOutputStream(PEUtil.getDataRootPath() + "backupLog.txt", true);		        
                // Encoded with the platform default charset, unlike the XML files, which are
                // written as UTF-8.
                out.write(msg.getBytes());
                out.close();
            }
            catch (Exception exc) {
                // Could not create or write to the log file.
                if (out != null) try { out.close(); } catch (Exception e2) {}
            }
        }
    }

    /**
     *  Load remote server properties from a properties file.
     */
    public boolean activateRemoteServerProperties() {
        FileInputStream in = null;
        Properties properties = null;

        // If the file is missing or unreadable, the method returns false before any client setting
        // is changed.
        try {
            in = new FileInputStream(PEUtil.getDataRootPath() + "settings/backup.properties");
            properties = new Properties();
            properties.load(in);
        }
        catch (Exception e) {
            flowLog("Failed to load the backup.properties file");
            return false;
        }
        finally {
            // Runs on both paths, including the early return, so the stream is always closed.
            if (in != null) try { in.close(); } catch (Exception e2) {}
        }
        // Server address
        String serverAdress = properties.getProperty("server_address");
        // The second argument of string2Int is the fallback: port 1234 here, 8080 for the proxy
        // port and 0 for the security mode.
        int portNumber = PEUtil.string2Int(properties.getProperty("port_number"), 1234);
        String proxyServerAdress = properties.getProperty("proxy_server_address");
        int proxyPortNumber = PEUtil.string2Int(properties.getProperty("proxy_port_number"), 8080);
        int securityMode = PEUtil.string2Int(properties.getProperty("security_mode"), 0);
        String domain = properties.getProperty("domain", "");
        String proxyUserID = properties.getProperty("proxy_user_id", "");
        String proxyPassword = properties.getProperty("proxy_password", "");
        String proxyScriptURL = properties.getProperty("proxy_script_url", "");
        // getProperty returns null when server_address is missing; that null is logged and handed
        // to the client as is.
        flowLog("Locating remote server at: " + serverAdress + " on port: " + PEUtil.int2String(portNumber));

        remoteServer.setServerAddress(serverAdress);
        remoteServer.setServerPort(portNumber);

        remoteServer.setSecurityMode(securityMode);
        remoteServer.setProxyServerAddress(proxyServerAdress);
        remoteServer.setProxyServerPort(proxyPortNumber);
        
        String remoteUserId = properties.getProperty("user_id");
        // If user_id is missing, the client is given user id "1".
        if (remoteUserId==null)
            remoteUserId = "1";
        flowLog("Remote user id: " + remoteUserId);

        String remotePassword = properties.getProperty("password");
        if (remotePassword==null)
            remotePassword = "";
        // Only a mask is logged, so the password never reaches the log file or the window.
        flowLog("Remote password: ********");
        remoteServer.setPassword(remoteUserId, remotePassword);
        
        // Update interval (in seconds)
        updateInterval = PEUtil.string2Int(properties.getProperty("update_interval"), 30);
        // A missing update_interval gives 30, so the timer fires every 30 seconds; the constructor
        // reads this value when it creates the dialog.
        flowLog("Update interval: " + PEUtil.int2String(updateInterval));

        return true;
    }


    /**
     * Show error message
     * @param  msg  the message
     */
    public void errorDialog(String msg) {
        // Suppressed when no GUI is wanted.
        if (visibleGui) {
            JOptionPane.showMessageDialog(null, msg, "Error Message", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
      * Called every time interval.
      */
    public void process() {
        flowLog("Performing backup");
        // Passing true means every run, including timer runs, also writes the weekday copies.
        saveXMLFiles(true);
    }


    /**
     * Save XML files
     *@return true if all files could successfully be saved 
     */
    public boolean saveXMLFiles(boolean performBackup) {
        flowLog("saveXMLFiles");

        // saveOK tracks the files under xml/ and backupOK tracks the weekday copies; a failed
        // service call clears both, while a failed write under xml/ clears only saveOK and skips
        // that file's copy.
        boolean saveOK = true, backupOK = true;		
        String rs;
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so copies rotate through backup/1
        // to backup/7 and each folder is overwritten a week later; on a Wednesday the task tree
        // goes to backup/4/task_tree.xml.
        int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
        // The six blocks below follow one pattern: call a service, check the reply with
        // responseOk, write it under xml/, then write it into the weekday folder.
        try {
            // Save all tasks
            rs = remoteServer.callService("getTaskTreeAll");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/task_tree.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/task_tree.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save task_tree.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("getTaskTreeAll failed");
            }
            // Save the 2000 last messages in the history
            rs = remoteServer.callService("getHistoryList", "2000");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/history_list.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/history_list.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save history_list.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("getHistoryList failed");
            }
            // Save users
            rs = remoteServer.callService("getUsers");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/users.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/users.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save users.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("getUsers failed");
            }
            // Save reports
            rs = remoteServer.callService("getReports");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/reports.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/reports.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save reports.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("getReports failed");
            }
            // Save old messages
            rs = remoteServer.callService("getOldMessages");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/messages.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/messages.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save messages.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("serviceGetOldMessages failed");
            }
            // Save priorities
            rs = remoteServer.callService("getPriorities");
            if (PEUtil.responseOk(rs)) {
                if (saveXMLFile("xml/priorities.xml", rs)) {
                    // Save backup
                    if (performBackup) {
                        if (!saveXMLFile("backup/" + dayOfTheWeek + "/priorities.xml", rs))
                            backupOK = false;
                    }
                }
                else {
                    saveOK = false;
                    flowLog("Save priorities.xml failed");
                }
            }
            else {
                saveOK = false;
                backupOK = false;
                flowLog("getPriorities failed");
            }
        }
        catch (Exception exc2) {
            // An exception at any step abandons the remaining data sets and skips the summary
            // lines below.
            flowLog("Save XML files failed: " + exc2.toString());
            return false;
        }
        // Report whether all XML files have been saved to the xml path
        if (saveOK) {
            flowLog("All XML files have been saved to the xml folder");
        }
        else {
            flowLog("Save XML files failed");
        }
        if (performBackup) {
            if (backupOK)
                flowLog("All XML files have been saved to the backup folder");
            else
                flowLog("Backup failed");
        }
        // Only the xml/ result is returned; backup failures appear only in the log.
        return saveOK;
    }

        
    /**
     * Save an XML file
     * @param filename the name of the XML file
     * @param xml the XML content
     * @return true if the file could successfully be saved 
     */
    public boolean saveXMLFile(String filename, String xml) {
        // A null reply counts as a failed save.
        if (xml == null)
            return false;
        FileOutputStream  out = null;
        try {
            // Append mode is off, so an existing file is overwritten; FileOutputStream creates no
            // directories, so a missing folder such as backup/4 makes this return false.
            out = new FileOutputStream(PEUtil.getDataRootPath() + filename, false);

            // Written as UTF-8 whatever the platform charset is.
            out.write(xml.getBytes("UTF-8"));
            out.close();
        }
        catch (Exception exc) {
            // Could not create or write to the XML file.
            if (out != null) try { out.close(); } catch (Exception e2) {}
            return false;
        }
        return true;
    }

} // End of ProjectEngineBackup class
