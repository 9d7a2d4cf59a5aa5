/*
 * Maps the bundled SLF4J Logger interface onto a RebelLogger and checks a level before each call
 * is forwarded. Application loggers pass each level straight through. Loggers of bundled libraries
 * are muted except for info, warn and error, which pass only when the RebelLogger has trace
 * enabled. Marker variants come from MarkerIgnoringBase, which drops the marker and calls the
 * plain methods here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MarkerIgnoringBase;
import com.talnolio.xrebel.logging.RebelLogger;

public class LoggerAdapter extends MarkerIgnoringBase implements Logger {

  // Level numbers passed to isLevelEnabled
  private static final int LOG_LEVEL_ERROR = 0;
  private static final int LOG_LEVEL_WARN = 1;
  private static final int LOG_LEVEL_INFO = 2;
  private static final int LOG_LEVEL_DEBUG = 3;
  private static final int LOG_LEVEL_TRACE = 4;

  private final RebelLogger log;
  private final boolean isBundledLibraryLogger;

  /**
   * The flag is set by the caller and never changes. BundledLoggerFactory passes whether the
   * logger name is under the bundled package.
   */
  LoggerAdapter(RebelLogger log, boolean isBundledLibraryLogger) {
    this.log = log;
    this.isBundledLibraryLogger = isBundledLibraryLogger;
  }

  /**
   * Every public method routes through here, so each call chooses between the bundled and
   * application rules from the fixed flag.
   */
  private boolean isLevelEnabled(int level) {
    if (isBundledLibraryLogger) {
      // Bundled libraries log only error, warn and info, and only when trace is enabled
      return isBundledLevelEnabled(level);
    } else {
      return isAppLevelEnabled(level);
    }
  }

  /**
   * Asks the RebelLogger about the same level. The default branch cannot be reached from the
   * public methods, because they pass only the five constants.
   */
  private boolean isAppLevelEnabled(int level) {
    switch (level) {
    case LOG_LEVEL_TRACE:
      return log.isTraceEnabled();
    case LOG_LEVEL_DEBUG:
      return log.isDebugEnabled();
    case LOG_LEVEL_INFO:
      return log.isInfoEnabled();
    case LOG_LEVEL_WARN:
      return log.isWarnEnabled();
    case LOG_LEVEL_ERROR:
      return log.isErrorEnabled();
    default:
      throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  /**
   * For example, an error from a bundled library is dropped when the RebelLogger is set to info,
   * because isTraceEnabled returns false.
   */
  private boolean isBundledLevelEnabled(int level) {
    switch (level) {
    case LOG_LEVEL_TRACE:
      return false;
    case LOG_LEVEL_DEBUG:
      return false;
    case LOG_LEVEL_INFO:
      return log.isTraceEnabled();
    case LOG_LEVEL_WARN:
      return log.isTraceEnabled();
    case LOG_LEVEL_ERROR:
      return log.isTraceEnabled();
    default:
      throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  // TRACE level

  public boolean isTraceEnabled() {
    // For a bundled logger this is always false, whatever the RebelLogger's level.
    return isLevelEnabled(LOG_LEVEL_TRACE);
  }

  public void trace(String message) {
    if (!isLevelEnabled(LOG_LEVEL_TRACE)) {
      return;
    }
    // Forwarded only after the guard, so a bundled logger never reaches RebelLogger.trace.
    log.trace(message);
  }

  public void trace(String format, Object arg) {
    if (!isLevelEnabled(LOG_LEVEL_TRACE)) {
      return;
    }
    log.trace(format, arg);
  }

  public void trace(String format, Object arg1, Object arg2) {
    if (!isLevelEnabled(LOG_LEVEL_TRACE)) {
      return;
    }
    log.trace(format, arg1, arg2);
  }

  public void trace(String format, Object... arguments) {
    if (!isLevelEnabled(LOG_LEVEL_TRACE)) {
      return;
    }
    log.trace(format, arguments);
  }

  public void trace(String msg, Throwable t) {
    if (!isLevelEnabled(LOG_LEVEL_TRACE)) {
      return;
    }
    log.trace(msg, t);
  }

  // DEBUG level

  public boolean isDebugEnabled() {
    // As with trace, this is always false for bundled loggers.
    return isLevelEnabled(LOG_LEVEL_DEBUG);

  }

  public void debug(String msg) {
    if (!isLevelEnabled(LOG_LEVEL_DEBUG)) {
      return;
    }
    log.debug(msg);
  }

  public void debug(String format, Object arg) {
    if (!isLevelEnabled(LOG_LEVEL_DEBUG)) {
      return;
    }
    log.debug(format, arg);
  }

  public void debug(String format, Object arg1, Object arg2) {
    if (!isLevelEnabled(LOG_LEVEL_DEBUG)) {
      return;
    }
    log.debug(format, arg1, arg2);
  }

  public void debug(String format, Object... arguments) {
    if (!isLevelEnabled(LOG_LEVEL_DEBUG)) {
      return;
    }
    log.debug(format, arguments);
  }

  public void debug(String msg, Throwable t) {
    if (!isLevelEnabled(LOG_LEVEL_DEBUG)) {
      return;
    }
    log.debug(msg, t);
  }

  // INFO level

  public boolean isInfoEnabled() {
    // For bundled loggers this follows the RebelLogger's trace setting, not its info setting.
    return isLevelEnabled(LOG_LEVEL_INFO);
  }

  public void info(String msg) {
    if (!isLevelEnabled(LOG_LEVEL_INFO)) {
      return;
    }
    log.info(msg);
  }

  public void info(String format, Object arg) {
    if (!isLevelEnabled(LOG_LEVEL_INFO)) {
      return;
    }
    log.info(format, arg);
  }

  public void info(String format, Object arg1, Object arg2) {
    if (!isLevelEnabled(LOG_LEVEL_INFO)) {
      return;
    }
    log.info(format, arg1, arg2);
  }

  public void info(String format, Object... arguments) {
    if (!isLevelEnabled(LOG_LEVEL_INFO)) {
      return;
    }
    log.info(format, arguments);
  }

  public void info(String msg, Throwable t) {
    if (!isLevelEnabled(LOG_LEVEL_INFO)) {
      return;
    }
    log.info(msg, t);
  }

  // WARN level

  public boolean isWarnEnabled() {
    // Bundled loggers use the same trace-based rule as info. Application loggers use the
    // RebelLogger's warn setting.
    return isLevelEnabled(LOG_LEVEL_WARN);
  }

  public void warn(String msg) {
    if (!isLevelEnabled(LOG_LEVEL_WARN)) {
      return;
    }
    log.warn(msg);
  }

  public void warn(String format, Object arg) {
    if (!isLevelEnabled(LOG_LEVEL_WARN)) {
      return;
    }
    log.warn(format, arg);
  }

  public void warn(String format, Object arg1, Object arg2) {
    if (!isLevelEnabled(LOG_LEVEL_WARN)) {
      return;
    }
    log.warn(format, arg1, arg2);
  }

  public void warn(String format, Object... arguments) {
    if (!isLevelEnabled(LOG_LEVEL_WARN)) {
      return;
    }
    log.warn(format, arguments);
  }

  public void warn(String msg, Throwable t) {
    if (!isLevelEnabled(LOG_LEVEL_WARN)) {
      return;
    }
    log.warn(msg, t);
  }

  // ERROR level

  public boolean isErrorEnabled() {
    // Even errors from bundled libraries need trace enabled to be logged.
    return isLevelEnabled(LOG_LEVEL_ERROR);
  }

  public void error(String msg) {
    if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
      return;
    }
    log.error(msg);
  }

  public void error(String format, Object arg) {
    if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
      return;
    }
    log.error(format, arg);
  }

  public void error(String format, Object arg1, Object arg2) {
    if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
      return;
    }
    log.error(format, arg1, arg2);
  }

  public void error(String format, Object... arguments) {
    if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
      return;
    }
    log.error(format, arguments);
  }

  public void error(String msg, Throwable t) {
    if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
      return;
    }
    log.error(msg, t);
  }

}
