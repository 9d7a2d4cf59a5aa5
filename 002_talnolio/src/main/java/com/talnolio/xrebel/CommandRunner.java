/*
 * Runs an external command and returns its standard output, waiting at most one second. execute
 * starts the process and a daemon ProcessHandler thread that reads the output to the end, destroys
 * and waits for the process, then publishes output or error under its own monitor. The caller
 * waits on that monitor in awaitResult. A timeout yields null, and an error caught by the handler
 * is rethrown to the caller.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.InputStream;

class CommandRunner {

  private final static Logger log = LoggerFactory.getLogger(CommandRunner.class);

  public static String execute(final String command) throws Throwable {

    log.debug("Executing {}", command);

    // Runtime.exec splits the command on whitespace, so "ipconfig /all" runs one program with one
    // argument; it throws IOException when the program cannot be started.
    final Process process = Runtime.getRuntime().exec(command);
    class ProcessHandler extends Thread {
      /**
       * These three fields are written only in run's synchronized block and read only in
       * synchronized awaitResult, so the waiting thread sees all of them together.
       */
      boolean finished;
      String output;
      Throwable error;
      private final Process process;
      private final String command;

      ProcessHandler(Process process, String command) {
        this.process = process;
        this.command = command;
      }

      public void run() {
        String tmpOutput = null;
        Throwable tmpError = null;
        try {
          final InputStream in = process.getInputStream();
          try {
            tmpOutput = StreamUtils.readFully(in);
          } finally {
            StreamUtils.closeQuietly(in);
            process.destroy();
            process.waitFor();
          }
        } catch (Throwable t) {
          tmpError = t;
        } finally {
          synchronized (this) {
            output = tmpOutput;
            error = tmpError;
            finished = true;
            notifyAll();
          }
        }
      }

      synchronized String awaitResult(long delay) throws Throwable {
        long startedAt = System.currentTimeMillis();
        long waitUntil = startedAt + delay;

        // The loop guards against early wakeups and recomputes the remaining time: with delay
        // 1000, a wakeup after 400 ms leads to a further wait of about 600 ms.
        while (!finished) {
          long timeoutMs = waitUntil - System.currentTimeMillis();
          // wait(0) would block without a limit, so zero counts as timed out
          if (timeoutMs <= 0) {
            CommandRunner.getLog().debug("Executing {} timed out ({} ms)", command, new Long(delay));
            interrupt();
            return null;
          }
          CommandRunner.getLog().trace(
              new StringBuffer().append("Waiting for ").append(timeoutMs).append(" ms").toString());
          wait(timeoutMs);
        }

        long took = System.currentTimeMillis() - startedAt;
        CommandRunner.getLog().trace("Executed {} in {} ms", command, new Long(took));

        if (error != null)
          throw error;
        return output;
      }

    }

    ProcessHandler handler = new ProcessHandler(process, command);
    // As a daemon, a handler stuck reading never keeps the JVM alive.
    handler.setDaemon(true);
    handler.start();

    return handler.awaitResult(1000);
  }

  static Class loadClass(String classBinName) {
    try {
      return Class.forName(classBinName);
    } catch (ClassNotFoundException ex) {
      // convert ClassNotFoundException to NoClassDefFoundError
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  static Logger getLog() {
    return log;
  }

}
