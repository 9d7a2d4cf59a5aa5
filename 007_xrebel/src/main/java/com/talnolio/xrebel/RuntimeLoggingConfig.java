package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;
import java.io.PrintStream;

public class RuntimeLoggingConfig implements LogStreams {

  /** Runtime instance the logger is running under */
  private final XRebelRuntime runtime;

  /** The output stream of the logger */
  private final PrintStream outStream;

  /** The error stream of the logger */
  private final PrintStream errStream;

  /** Fallback directory for the log file */
  private final File fallbackDir;

  public RuntimeLoggingConfig(XRebelRuntime runtime, File fallbackDir, PrintStream outStream, PrintStream errStream) {
    this.runtime = runtime;
    this.outStream = outStream;
    this.errStream = errStream;
    this.fallbackDir = fallbackDir;
  }

  @Override
  public File getLogFile() {
    // e.g. unixname "xrebel" gives xrebel.log, relative to the working directory unless a home
    // location is known.
    String fileName = runtime.unixname() + ".log";
    File rebelLog = new File(fileName);

    // prefer the directory of the home location when it is known
    File rebelHome = AgentAccess.getAgentFile();
    if (rebelHome != null) {
      rebelLog = new File(rebelHome.getParentFile(), fileName);
      // The fallback directory is used only when the file does not already exist next to the home
      // location.
      if (!rebelLog.exists()) {
        if (fallbackDir != null) {
          rebelLog = new File(fallbackDir, fileName);
        }
      }
    }
    return rebelLog;
  }

  @Override
  public PrintStream getOutStream() {
    return outStream;
  }

  @Override
  public PrintStream getErrStream() {
    return errStream;
  }

  @Override
  public String getProductName() {
    return runtime.name();
  }
}
