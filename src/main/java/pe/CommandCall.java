/*
 * Runs an external command and collects its standard output and standard error into the two
 * StringBuffers given to the constructor. call starts the process, closes its input and drains
 * both streams on two reader threads. It polls once a second for the exit code. It returns that
 * code after both readers finish, or -1 after destroying a process that is still running when the
 * timeout runs out.
 */
package pe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CommandCall {
  private StringBuffer outBuffer;
  private StringBuffer errorBuffer;
  /**
   * Counts one-second polls, not an exact wall-clock limit; a zero or negative value destroys the
   * process at the second check if it is still running.
   */
  private int timeout = 30;
  
  public CommandCall(StringBuffer outBuffer, StringBuffer errorBuffer) {
    this.outBuffer = outBuffer;
    this.errorBuffer = errorBuffer;
  }
  
  public class InputStreamThread implements Runnable {
    private InputStream inputStream;
    private StringBuffer outBuffer;
    
    public InputStreamThread(InputStream inputStream, StringBuffer outBuffer) {
      this.inputStream = inputStream;
      this.outBuffer = outBuffer;
    }
        
    public void run() {
      try {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String str;
        boolean first = true;
        while ((str = in.readLine()) != null) { 
          // A line break goes before every line but the first, and also before the first when the
          // buffer already holds text. For example, "x" plus lines a and b gives "x\r\na\r\nb".
          if (!first || outBuffer.length() > 0) outBuffer.append("\r\n");
          first = false;
          outBuffer.append(str);
        }
        inputStream.close();
      } catch (IOException e) {
        try {
          inputStream.close();      
        } catch (IOException e1) {}              
      }
    }
        
  }
  
  public int call(String command) throws IOException,InterruptedException {
    return call(command, null);
  }
  
  /**
   * With a null workingDirectory the child runs in this JVM's current directory; the environment
   * is always inherited.
   */
  public int call(String command, String workingDirectory) throws IOException,InterruptedException {
    Process process = null;
    
    if (workingDirectory == null) {
      process = Runtime.getRuntime().exec(command);      
    } else {
      process = Runtime.getRuntime().exec(command, null, new File(workingDirectory));      
    }
                
    // Closing the child's input gives it end of input at once, so a command that reads input does
    // not wait forever.
    process.getOutputStream().close();
    InputStreamThread out = new InputStreamThread(process.getInputStream(), outBuffer);
    InputStreamThread err = new InputStreamThread(process.getErrorStream(), errorBuffer);
        
    //Start both threads
    Thread thread1 = new Thread(out);
    // Both streams are drained at the same time, so a child that fills one pipe does not block
    // while the other is read.
    Thread thread2 = new Thread(err);
        
    thread1.start();      
    thread2.start();      

    // Polls once per second. With the default timeout of 30, the process is destroyed at the 32nd
    // check, and -1 is returned.
    int seconds = 0;
    while(true) {
      try {
        int ret = process.exitValue();    
        // The reader threads are joined, so the buffers hold all of the output.
        thread1.join();
        thread2.join();
        return ret;
      } catch (IllegalThreadStateException e) {
        if (seconds > timeout) {
          process.destroy();
          thread1.join();
          thread2.join();
          return -1;
        } 
        try {
          Thread.sleep(1000);    
        } catch (InterruptedException ie) {
          // On interrupt the process is killed and the exception rethrown without joining the
          // readers, so the buffers may be incomplete.
          process.destroy();
          throw ie;
        }
        seconds++;
      }
    }
  }
  
  public int getTimeout() {
    return timeout;
  }
  
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }
}
