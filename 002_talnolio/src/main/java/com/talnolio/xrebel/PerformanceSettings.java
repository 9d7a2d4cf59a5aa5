package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.PropertySourceReader;

/**
 * Settings of the agent's log and of its thread profiler, read once when logging starts.
 */
public class PerformanceSettings {

  /** xrebel.log: a level (error, warn, info, debug, trace, true, false, echo), "all" or class prefixes. */
  public final String logLevel;
  /** xrebel.log.file: the log file; "{time}" is replaced by the start time. */
  public final String logPathTemplate;
  public final boolean lockFile;
  public final boolean append;
  public final boolean forceTrace;
  /** True unless xrebel.log.console is set; with it, every log entry is echoed to the console instead. */
  public final boolean noConsole;
  public final boolean echo;
  public final String offPrefixes;
  public final String errorPrefixes;
  public final String warnPrefixes;
  public final String infoPrefixes;
  public final String debugPrefixes;
  public final String tracePrefixes;
  public final boolean trackActivity;
  public final boolean methodStats;
  public final boolean dumpOnShutdown;
  /** Milliseconds between thread dumps into the log; 0 for none. */
  public final long threadDumpInterval;
  public final boolean stallDumps;
  /** The thread profiler runs when any of its outputs is on. */
  public final boolean enabled;

  public PerformanceSettings(PropertySourceReader reader) {
    logLevel = reader.getProperty("xrebel.log");
    logPathTemplate = reader.getProperty("xrebel.log.file");
    // File locking is on unless turned off.
    lockFile = reader.getBooleanProperty("xrebel.log.lock", true);
    append = reader.getBooleanProperty("xrebel.log.append", false);
    forceTrace = reader.getBooleanProperty("xrebel.log.trace", false);
    // noConsole and echo always hold opposite values.
    boolean console = reader.getBooleanProperty("xrebel.log.console", false);
    noConsole = !console;
    echo = console;
    offPrefixes = reader.getPropertyOrDefault("xrebel.loggers.off", "");
    errorPrefixes = reader.getPropertyOrDefault("xrebel.loggers.error", "");
    warnPrefixes = reader.getPropertyOrDefault("xrebel.loggers.warn", "");
    infoPrefixes = reader.getPropertyOrDefault("xrebel.loggers.info", "");
    debugPrefixes = reader.getPropertyOrDefault("xrebel.loggers.debug", "");
    tracePrefixes = reader.getPropertyOrDefault("xrebel.loggers.trace", "");
    // Activity tracking follows rebel.enable_test_hacks, not an xrebel setting.
    trackActivity = reader.getBooleanProperty("rebel.enable_test_hacks", false);
    methodStats = reader.getBooleanProperty("xrebel.log.method_stats", false);
    dumpOnShutdown = reader.getBooleanProperty("xrebel.log.dump_on_shutdown", false);
    // Set in seconds and kept in milliseconds: 5 gives 5000.
    threadDumpInterval = reader.getLongProperty("xrebel.log.dump_stack_trace", 0L) * 1000L;
    stallDumps = reader.getBooleanProperty("xrebel.log.stall_dumps", false);
    // Activity tracking and forced tracing do not turn the profiler on.
    enabled = methodStats || dumpOnShutdown || threadDumpInterval > 0 || stallDumps;
  }
}
