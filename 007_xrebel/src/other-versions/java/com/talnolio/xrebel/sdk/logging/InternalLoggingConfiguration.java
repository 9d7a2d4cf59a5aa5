/*
 * Reads every internal logging setting from a property source once, at construction, into final
 * fields. The settings cover the log file, console and stdout output, per-logger level name lists,
 * and performance logging switches. Absent properties take the defaults given here, and one flag
 * is derived from two others.
 */
package com.talnolio.xrebel.sdk.logging;

import com.talnolio.xrebel.conf.PropertySourceReader;

public class InternalLoggingConfiguration {
  
  // General
  public final boolean logLocking;
  public final String rebelLogfilePath;
  public final String rebelLog;
  public final boolean stdoutEnabled;
  public final boolean logToConsole;
  public final boolean traceLogEnabled;
  public final boolean logAppending;
  public final String logNamesOff;
  public final String logNamesError;
  public final String logNamesWarn;
  public final String logNamesInfo;
  public final String logNamesDebug;
  public final String logNamesTrace;
  // Performance
  public final boolean logPerf;
  public final boolean logPerfOnExit;
  public final boolean logStuckDetectHack;
  public final long logDumpStackTraces;
  public final boolean perfLoggingEnabled;
  
  public InternalLoggingConfiguration(PropertySourceReader props) {
    // General
    logLocking = props.getBoolean("xrebel.log.lock", true);
    // No default is given here, so an absent property yields whatever the single-argument
    // getString returns.
    rebelLogfilePath = props.getString("xrebel.log.file");
    rebelLog = props.getString("xrebel.log");
    stdoutEnabled = props.getBoolean("xrebel.log.stdout", true);
    logToConsole = props.getBoolean("xrebel.log.console", false);
    traceLogEnabled = props.getBoolean("xrebel.log.trace", false);
    logAppending = props.getBoolean("xrebel.log.append", false);
    // Each level's logger-name list defaults to the empty string.
    logNamesOff = props.getString("xrebel.loggers.off", "");
    logNamesError = props.getString("xrebel.loggers.error", "");
    logNamesWarn = props.getString("xrebel.loggers.warn", "");
    logNamesInfo = props.getString("xrebel.loggers.info", "");
    logNamesDebug = props.getString("xrebel.loggers.debug", "");
    logNamesTrace = props.getString("xrebel.loggers.trace", "");
    // Performance
    logPerf = props.getBoolean("xrebel.log.perf", false);
    logPerfOnExit = props.getBoolean("xrebel.log.perf_on_exit", false);
    // Read from a property with the rebel. prefix rather than xrebel. like the others.
    logStuckDetectHack = props.getBoolean("rebel.enable_test_hacks", false);
    // Scaled by 1000, so a property value of 5 is stored as 5000. The default of 0 stays 0.
    logDumpStackTraces = 1000 * props.getLong("xrebel.log.dump_stack_traces", 0L);
    // True when either perf switch is on, e.g. xrebel.log.perf_on_exit alone enables it.
    perfLoggingEnabled = logPerf || logPerfOnExit;
  }
}
