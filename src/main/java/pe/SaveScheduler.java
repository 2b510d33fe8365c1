package pe;

import java.util.Vector;

/**
 * Runs timers on its own thread, advancing each timer once per pass with a one-second sleep
 * between passes.
 */
public class SaveScheduler implements Runnable {
  private Thread timerThread;
  private Vector timers = new Vector();
  public ProjectEngineServer server;
  private Services service;

  private int saveInterval = 300;
  private volatile boolean likeToShutdown = false;

  SaveScheduler(ProjectEngineServer server, Services service) {
    this.server = server;
    this.service = service;
  }

  public void startTimers() {
    initTimers();

    timerThread = new Thread(this);
    timerThread.start();
  }

  public void shutdownSheduler() {
    likeToShutdown = true;

    try {
      // Waits until run() returns. This can take a sleep of up to one second plus any save in
      // progress.
      timerThread.join();
    }
    catch (Exception e) {}
  }

  public void removeAllTimers() {
    timers.removeAllElements();
  }

  /************************************************************
   * This method can be overridden in derived classes, to add
   * timer events to be handled.
   ************************************************************/

  public void initTimers() {
    // Reads saveInterval at this point, so setSaveInterval must be called before startTimers to
    // take effect.
    timers.add(new ScheduleTimer(saveInterval, "saveInterval"));
  }

  public void addTimer(ScheduleTimer t) {
    timers.add(t);
  }

  public void run() {
    while (true) {
      try {
        for (int i=0; i < timers.size(); i++) {
          ScheduleTimer t = (ScheduleTimer)timers.elementAt(i);

          // Increase the count of the timer and if the wait period has passed,
          // execute the event.
          boolean isTime = t.increaseCount();

          // Timers keep counting when service is null; only their events are skipped.
          if (isTime && service != null) {
            try {
              executeEvent(t.getName());
              // Checked after each event so shutdown does not wait for the remaining timers in
              // this pass.
              if (likeToShutdown) return;
            }
            catch (Throwable e) {
              // Errors in an event must not stop the scheduler.
            }
          }
        }

        if (likeToShutdown) return;

        // An interrupt lands in the outer catch, and the loop continues.
        Thread.sleep(1000);
      }
      catch (Throwable e) {
        // Keep the scheduler running whatever happens.
      }
    }
  }

  private void executeEvent(String name) {
    // Only the "saveInterval" name triggers work; any other timer name does nothing here.
    if ("saveInterval".equals(name)) {
      server.flowLog("Saving and backing up data");
      service.saveXMLFiles();
      server.flowLog("Saving and backing up data - done");
    }
  }

  /*******************************************************
   * GETTERS/SETTERS
   *******************************************************/

  public int getSaveInterval() {
    return saveInterval;
  }

  public void setSaveInterval(int saveInterval) {
    this.saveInterval = saveInterval;
  }

}
