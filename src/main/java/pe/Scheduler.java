package pe;

import java.util.Vector;

/** Scheduler instances take care of scheduling specific server tasks for 
	execution at given time intervals. There is need to define timers which 
	execute specific action at given time intervals. There is one central 
	schedule thread which wakes up every second and updates all timers. */
public class Scheduler implements Runnable {
	/** Thread that wakes up every second and updates registered timers. */
	private Thread timerThread;
	/** List of registered timers. In principle this list is an association
		between a timer and a job i.e. private job variables are timers or
		timer intervals. */
	private Vector timers = new Vector();
	public ProjectEngineServer server;
	private Services service;
	
	private int licenseInterval = 300;		    // 5 minutes
	private int autoUpdateInterval = 120;		// 2 minutes
	private int sendEmailInterval = 30;			// 30 seconds
	private int remoteServerUpdateInterval = 600;		// 10 minutes
	private int updateUsersInterval = 30;			// every half minute
	private int updateCurrentTaskInterval = 60;	// every minute
	/**
	 * Set by shutdownSheduler. run checks it after each fired job and after each full pass, so
	 * shutdown waits for the running job at most.
	 */
	private volatile boolean likeToShutdown = false;
	private int updateTasksFromTemplateInterval = 600;	// every 10 minutes
	private int taskProcessorInterval = 60;		//every 60 seconds
	
	Scheduler(ProjectEngineServer server, Services service) {
		this.server = server;
		this.service = service;
	}
	
	/** Called by server in order to start timer thread. */
	public void startTimers() {
		initTimers();
		timerThread = new Thread(this);
		timerThread.start();
	}
	
	/** Called from server in order to shutdown the cheduler. */
	public void shutdownSheduler() {
		likeToShutdown = true;
		// Blocks until run returns. If startTimers was never called, timerThread is null and the
		// resulting exception is swallowed.
		try {timerThread.join();} catch (Exception e) {}
	}
	
	/**
	 * The thread keeps running and simply ticks over an empty list.
	 */
	public void removeAllTimers() {
		timers.removeAllElements();
	}
	
	/** Registers the timers built from the private interval variables. */
	public void initTimers() {
		timers.add(new ScheduleTimer(licenseInterval, "licenseInterval"));
		timers.add(new ScheduleTimer(updateUsersInterval, "updateUsersInterval"));
		timers.add(new ScheduleTimer(autoUpdateInterval, "autoUpdateInterval"));
		timers.add(new ScheduleTimer(updateTasksFromTemplateInterval, "updateTasksFromTemplateInterval"));	
		timers.add(new ScheduleTimer(updateCurrentTaskInterval, "updateCurrentTaskInterval"));
		// The email, remote sync and task processor timers exist only on enterprise servers, so
		// their branches in executeEvent never fire otherwise.
		if (server.isProductVersionEnterprise()) {
			timers.add(new ScheduleTimer(sendEmailInterval, "sendEmailInterval"));
			timers.add(new ScheduleTimer(remoteServerUpdateInterval, "remoteServerUpdateInterval", remoteServerUpdateInterval));
			timers.add(new ScheduleTimer(taskProcessorInterval,"taskProcessorInterval"));
		}
	}
	
	/** Adds a timer to the list of timers. There is one private thread defined
	    in this class which executes job after the specified timer interval. */ 
	public void addTimer(ScheduleTimer t) {
		timers.add(t);
	}
	
	public void run() {
		while (true) {
			// Any error, including an interrupted sleep, is swallowed so the thread keeps ticking
			// until shutdown is requested.
			try {
				// Index loop over the live Vector, so timers added during a pass are counted in
				// that same pass.
				for (int i=0; i<timers.size(); i++) {
					ScheduleTimer t = (ScheduleTimer) timers.elementAt(i);
					boolean isTime = t.increaseCount();
					// With no service, counters still advance but no job ever runs.
					if (isTime && service!=null) {
						// A failing job is swallowed here so the remaining timers in this pass
						// still get counted.
						try {
							executeEvent(t.getName());
							if (likeToShutdown) return;						
						} catch (Throwable e) {}
					}
				}
				if (likeToShutdown) return;						
				// One tick per pass. The real period is the interval in seconds plus the time the
				// jobs took.
				Thread.sleep(1000);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Dispatch by timer name. Names must match those given in initTimers, and a name with no
	 * matching branch does nothing.
	 */
	private void executeEvent(String name) {
		if ("licenseInterval".equals(name)) {
			server.flowLog("Checking license");
			// Uses the current field value, while the registered timer keeps the int it was given
			// when initTimers ran.
			server.floatingLicenseController.updateOnlineUsers(licenseInterval);
			server.flowLog("Checking license - done");
			
			// Check license and kill the server if necessary
			if (!server.verifyLicenseKey(true))
				System.exit(0);
		}
		
		if ("updateUsersInterval".equals(name)) {
			server.flowLog("Updating online users");
			server.updateOnlineUsers();
			server.flowLog("Updating online users - done");
		}
		
		if ("autoUpdateInterval".equals(name)) {
			server.flowLog("Auto updating tasks");
			service.updateStatus("", "");
			server.flowLog("Auto updating tasks - done");
		}
		
		if ("sendEmailInterval".equals(name)) {
			server.flowLog("Sending email notifications (if any to send)");
			service.sendEmails();
			server.flowLog("Sending email notifications (if any to send) - done");
			server.flowLog("Importing emails (if any to import)");
			service.getEmails();
			server.flowLog("Importing emails (if any to import) - done");
		}
		
		if ("remoteServerUpdateInterval".equals(name)) {
			server.flowLog("Synchronizing with remote server");
			server.syncWithRemoteServer();
			server.flowLog("Synchronizing with remote server - done");
		}
		
		if ("stopServer".equals(name))
			;
			
		// Skipped until the service has a task tree, though the timer keeps firing.
		if ("updateTasksFromTemplateInterval".equals(name) && service.taskTree!=null) {
			server.flowLog("Updating tasks from template");
			service.taskTree.updateTasksFromTemplate();
			server.flowLog("Updating tasks from template - done");
		}
		
		if ("updateCurrentTaskInterval".equals(name)) {
			server.flowLog("Update current task");
			service.updateCurrentTask();
			server.flowLog("Update current task - done");
		} 
		
		if ("taskProcessorInterval".equals(name)) {
			server.flowLog("Get Your Task List for Task Processor");
			service.processTaskProcessorTasks();
			server.flowLog("Get Your Task List for Task Processor - done");
		}
		
	}
	
	public int getAutoUpdateInterval() { return autoUpdateInterval; }

	public void setAutoUpdateInterval(int autoUpdateInterval) { this.autoUpdateInterval = autoUpdateInterval; } 
	
	public int getLicenseInterval() { return licenseInterval; }
	
	public void setLicenseInterval(int licenseInterval) { this.licenseInterval = licenseInterval; }
	
	public int getRemoteServerUpdateInterval() { return remoteServerUpdateInterval; }
	
	public void setRemoteServerUpdateInterval(int remoteServerUpdateInterval) {
		this.remoteServerUpdateInterval = remoteServerUpdateInterval;
	}

	public int getSendEmailInterval() { return sendEmailInterval; }
	
	public void setSendEmailInterval(int sendEmailInterval) {
		this.sendEmailInterval = sendEmailInterval;
	}

	public int getUpdateUsersInterval() { return updateUsersInterval; }
	
	public void setUpdateUsersInterval(int updateUsersInterval) {
		this.updateUsersInterval = updateUsersInterval;
	}
	
	public int getUpdateTasksFromTemplateInterval() { return updateTasksFromTemplateInterval; }
	
	public void setUpdateTasksFromTemplateInterval(int updateTasksFromTemplateInterval) {
		this.updateTasksFromTemplateInterval = updateTasksFromTemplateInterval;
	}
	
	public int getTaskProcessorInterval(){ return taskProcessorInterval; }
	public void setTaskProcessorInterval(int taskProcessorInterval) {
		this.taskProcessorInterval = taskProcessorInterval;
	}
}
