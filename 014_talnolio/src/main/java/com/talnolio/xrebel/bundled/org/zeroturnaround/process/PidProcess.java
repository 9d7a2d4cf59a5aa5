package com.talnolio.xrebel.bundled.org.zeroturnaround.process;

import java.io.IOException;

/**
 * A running operating system process known only by its PID (for example one started by another
 * JVM).
 */
public interface PidProcess {

  int getPid();

  /**
   * Runs an external check, so it can block, and it throws IOException when that check cannot be
   * started.
   */
  boolean isAlive() throws IOException, InterruptedException;

  /**
   * Waits until the process has died; the exit code of a process that is not a child of this JVM
   * is unknown, so the result is 0.
   */
  int waitFor() throws InterruptedException;

  /**
   * Asks the process to terminate (gracefully) or kills it (forcefully).
   */
  void destroy(boolean forceful) throws IOException, InterruptedException;
}
