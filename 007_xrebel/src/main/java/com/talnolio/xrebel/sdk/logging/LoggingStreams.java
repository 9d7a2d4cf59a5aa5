/*
 * Bundles the stdout, stderr and optional log Writer destinations used for logging output.
 */
package com.talnolio.xrebel.sdk.logging;

import java.io.PrintStream;
import java.io.Writer;

public class LoggingStreams {

  public final PrintStream stdOut;

  public final PrintStream stdErr;

  public final Writer     logWriter;

  public LoggingStreams(PrintStream stdOut, PrintStream stdErr, Writer logWriter) {
    this.stdOut = stdOut;
    this.stdErr = stdErr;
    this.logWriter = logWriter;
  }

  /**
   * Uses the process's System streams and leaves the log Writer null.
   */
  public static LoggingStreams createDefault() {
    return new LoggingStreams(System.out, System.err, null);
  }
}
