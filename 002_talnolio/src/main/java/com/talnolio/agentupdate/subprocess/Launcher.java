/*
 * Runs inside the spawned update sub-process: it checks that exactly six arguments were passed,
 * sets up logging if it can, and hands the parsed paths and parent PID to UpdateWorker. Any
 * Throwable from building or running the worker is logged rather than rethrown. The argument order
 * must match the command that SubProcessLauncher.buildJavaCommand assembles.
 */
package com.talnolio.agentupdate.subprocess;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.LicenseServer;

import java.io.File;
import java.io.IOException;

/**
 * Main class used when starting the sub-process.
 */
public class Launcher {

  private static final int EXPECTED_ARGUMENT_COUNT = 6;

  public static void main(String[] string) throws IOException {
    if (string.length != EXPECTED_ARGUMENT_COUNT) {
      throw new IllegalArgumentException(String.format("Expected %d arguments, got %d", EXPECTED_ARGUMENT_COUNT, string.length));
    }
    String arg1 = string[0];
    String arg2 = string[1];
    String arg3 = string[2];
    String arg4 = string[3];
    String arg5 = string[4];
    String arg6 = string[5];

    configureLogging();

    Logger log = null;
    try {
      log = LoggerFactory.getLogger("Auto Update");
      // The fifth argument is the parent PID and the sixth the handover file, so arg6 is passed
      // before arg5 to fit the worker constructor's order.
      new UpdateWorker(
          log,
          new LicenseServer(log, new File(arg1)),
          new File(arg2),
          new File(arg3),
          new File(arg4),
          new File(arg6),
          Integer.parseInt(arg5)
      ).run();
    } catch (Throwable t) {
      log.error("Error during update", t);
    }
  }

  /**
   * Logging is looked up by name and invoked reflectively, so a missing class or a failure inside
   * configure is swallowed and the update still runs.
   */
  private static void configureLogging() {
    try {
      Class<?> loggingClass = Class.forName("com.talnolio.agentupdate.subprocess.Logging");
      loggingClass.getMethod("configure").invoke(null);
    } catch (Exception e) {
      // if an exception occurs then we just ignore it
    }
  }
}
