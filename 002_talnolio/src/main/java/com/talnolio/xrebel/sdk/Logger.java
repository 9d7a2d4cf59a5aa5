package com.talnolio.xrebel.sdk;

import java.io.File;

/**
 * The agent's own log. Messages go to the log file; the Echo variants also show them on the
 * console. Formats use "{}" placeholders; a trailing Throwable argument is logged with its stack.
 */
public interface Logger {

  /**
   * Ordered from most to least detailed.
   */
  enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR
  }

  /**
   * The log file being written, or null when none is.
   */
  File getActiveLogFile();

  void error(String msg);
  /**
   * The one- and two-argument forms avoid allocating a varargs array on each call.
   */
  void error(String format, Object arg);
  void error(String format, Object arg1, Object arg2);
  void error(String format, Object... arguments);
  void error(String msg, Throwable t);

  void warn(String msg);
  void warn(String format, Object arg);
  void warn(String format, Object arg1, Object arg2);
  void warn(String format, Object... arguments);
  void warn(String msg, Throwable t);

  void info(String msg);
  void info(String format, Object arg);
  void info(String format, Object arg1, Object arg2);
  void info(String format, Object... arguments);
  void info(String msg, Throwable t);

  void debug(String msg);
  void debug(String format, Object arg);
  void debug(String format, Object arg1, Object arg2);
  void debug(String format, Object... arguments);
  void debug(String msg, Throwable t);

  void trace(String msg);
  void trace(String format, Object arg);
  void trace(String format, Object arg1, Object arg2);
  void trace(String format, Object... arguments);
  void trace(String msg, Throwable t);

  /**
   * Besides the log file, these also show the message on the console; only error, warn and info
   * have such variants.
   */
  void errorEcho(String msg);
  void errorEcho(String format, Object... arguments);
  void errorEcho(String msg, Throwable t);

  void warnEcho(String msg);
  void warnEcho(String format, Object... arguments);
  void warnEcho(String msg, Throwable t);

  void infoEcho(String msg);
  void infoEcho(String format, Object... arguments);
  void infoEcho(String msg, Throwable t);

  /**
   * Lets callers skip building costly arguments for a level that is off.
   */
  boolean isErrorEnabled();
  boolean isWarnEnabled();
  boolean isInfoEnabled();
  boolean isDebugEnabled();
  boolean isTraceEnabled();

  void log(LogEvent event);

  /**
   * The level is chosen at run time, unlike the fixed-level methods above.
   */
  void log(Level level, String format, Object... arguments);

  /**
   * Starts timing a piece of work; the monitor is stopped when the work ends.
   */
  PerformanceMonitor createMonitor(String description);

  /**
   * A logger of the same log whose messages carry the given tag.
   */
  Logger prefix(String tag);

  Logger productPrefix(String suffix);
}
