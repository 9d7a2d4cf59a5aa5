/*
 * Reads the internal logging settings once from a property source into immutable public fields,
 * applying a default wherever one is passed to the reader. An existing instance does not see later
 * changes to the properties.
 */
package com.talnolio.xrebel.logging.sdk;

import com.talnolio.xrebel.conf.PropertySourceReader;

public class InternalLoggingConfiguration {

  public final boolean logLocking;
  public final String rebelLogfilePath;
  public final String rebelLog;
  public final boolean stdoutEnabled;
  public final boolean logToConsole;
  public final boolean traceLogEnabled;
  public final boolean logAppending;
  public final int logRotation;
  public final String logNamesOff;
  public final String logNamesError;
  public final String logNamesWarn;
  public final String logNamesInfo;
  public final String logNamesDebug;
  public final String logNamesTrace;
  /**
   * Holds 1000 times the configured number, because the constructor scales the property value.
   */
  public final long logDumpStackTraces;

  public InternalLoggingConfiguration(PropertySourceReader reader) {
    logLocking = reader.getBoolean("xrebel.log.lock", true);
    rebelLogfilePath = reader.getString("xrebel.log.file");
    rebelLog = reader.getString("xrebel.log");
    stdoutEnabled = reader.getBoolean("xrebel.log.stdout", true);
    logToConsole = reader.getBoolean("xrebel.log.console", false);
    traceLogEnabled = reader.getBoolean("xrebel.log.trace", false);
    logAppending = reader.getBoolean("xrebel.log.append", false);
    // Defaults to 0 when the property is absent.
    logRotation = reader.getInt("xrebel.log.rotation", 0);

    // Each per-level logger list defaults to an empty string rather than null, so these six fields
    // are non-null whenever the reader returns the given default.
    logNamesOff = reader.getString("xrebel.loggers.off", "");
    logNamesError = reader.getString("xrebel.loggers.error", "");
    logNamesWarn = reader.getString("xrebel.loggers.warn", "");
    logNamesInfo = reader.getString("xrebel.loggers.info", "");
    logNamesDebug = reader.getString("xrebel.loggers.debug", "");
    logNamesTrace = reader.getString("xrebel.loggers.trace", "");
    // For example, a property value of 5 gives 5000 here, and an absent property gives 0.
    logDumpStackTraces = reader.getLong("xrebel.log.dump_stack_trace", 0L) * 1000L;
  }
}
