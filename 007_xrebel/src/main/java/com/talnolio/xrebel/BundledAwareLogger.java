/*
 * Adapts the bundled SLF4J Logger API onto a RebelLogger: each logging call first asks
 * isLevelEnabled for its level and only then forwards its arguments unchanged to the same-named
 * RebelLogger method. Loggers made for bundled library packages use a shifted gate. That gate
 * drops trace and debug entirely, and lets info, warn and error through only when the wrapped log
 * has trace enabled. Other loggers mirror the wrapped log's own checks. Marker variants come from
 * MarkerIgnoringBase, which routes them to these methods without the marker.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MarkerIgnoringBase;

public class BundledAwareLogger extends MarkerIgnoringBase implements Logger {

  /**
   * Private level codes used only to pick a branch in the two switch methods below; they are never
   * passed to the wrapped log.
   */
  private static final int ERROR = 0;
  private static final int WARN = 1;
  private static final int INFO = 2;
  private static final int DEBUG = 3;
  private static final int TRACE = 4;

  private final RebelLogger log;
  /**
   * Fixed at construction; it decides for the life of this logger which of the two level tables
   * applies.
   */
  private final boolean isBundledLibraryLogger;

  BundledAwareLogger(RebelLogger log, boolean isBundledLibraryLogger){
    this.log = log;
    this.isBundledLibraryLogger = isBundledLibraryLogger;
  }

  /**
   * Single gate used by every public method, so changing either table changes output at all five
   * levels at once.
   */
  private boolean isLevelEnabled(int level) {
    if (isBundledLibraryLogger) {
      return isBundledLevelEnabled(level);
    }
    return isPlainLevelEnabled(level);
  }

  private boolean isPlainLevelEnabled(int level){
    switch (level){
      case TRACE:
        return log.isTraceEnabled();
      case DEBUG:
        return log.isDebugEnabled();
      case INFO:
        return log.isInfoEnabled();
      case WARN:
        return log.isWarnEnabled();
      case ERROR:
        return log.isErrorEnabled();
      default:
        // Every caller in this class passes one of the five constants, so this branch is not
        // reached from here.
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  private boolean isBundledLevelEnabled(int level){
    switch (level){
      case TRACE:
        // Bundled trace and debug output is dropped whatever the wrapped log's settings are.
        return false;
      case DEBUG:
        return false;
      case INFO:
        // Bundled info, warn and error all require trace on the wrapped log; with trace off, a
        // bundled warn call is discarded even if warn is enabled.
        return log.isTraceEnabled();
      case WARN:
        return log.isTraceEnabled();
      case ERROR:
        return log.isTraceEnabled();
      default:
        throw new IllegalArgumentException("unrecognized log level: " + level);
    }
  }

  @Override
  public boolean isTraceEnabled() {
    // For a bundled logger this is always false, letting callers skip building trace messages.
    return isLevelEnabled(TRACE);
  }

  @Override
  public void trace(String msg) {
    if (isLevelEnabled(TRACE)) {
      log.trace(msg);
    }
  }

  @Override
  public void trace(String format, Object arg) {
    if (isLevelEnabled(TRACE)) {
      log.trace(format, arg);
    }
  }

  @Override
  public void trace(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(TRACE)) {
      log.trace(format, arg1, arg2);
    }
  }

  @Override
  public void trace(String format, Object... argArray) {
    // The array is passed through as the varargs parameter, not wrapped in another array.
    if (isLevelEnabled(TRACE)) {
      log.trace(format, argArray);
    }
  }

  @Override
  public void trace(String msg, Throwable t) {
    if (isLevelEnabled(TRACE)) {
      log.trace(msg, t);
    }
  }

  @Override
  public boolean isDebugEnabled() {
    return isLevelEnabled(DEBUG);
  }

  @Override
  public void debug(String msg) {
    if (isLevelEnabled(DEBUG)) {
      log.debug(msg);
    }
  }

  @Override
  public void debug(String format, Object arg) {
    if (isLevelEnabled(DEBUG)) {
      log.debug(format, arg);
    }
  }

  @Override
  public void debug(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(DEBUG)) {
      log.debug(format, arg1, arg2);
    }
  }

  @Override
  public void debug(String format, Object... argArray) {
    if (isLevelEnabled(DEBUG)) {
      log.debug(format, argArray);
    }
  }

  @Override
  public void debug(String msg, Throwable t) {
    if (isLevelEnabled(DEBUG)) {
      log.debug(msg, t);
    }
  }

  @Override
  public boolean isInfoEnabled() {
    // For a bundled logger this reports the wrapped log's trace state, not its info state.
    return isLevelEnabled(INFO);
  }

  @Override
  public void info(String msg) {
    if (isLevelEnabled(INFO)) {
      log.info(msg);
    }
  }

  @Override
  public void info(String format, Object arg) {
    if (isLevelEnabled(INFO)) {
      log.info(format, arg);
    }
  }

  @Override
  public void info(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(INFO)) {
      log.info(format, arg1, arg2);
    }
  }

  @Override
  public void info(String format, Object... argArray) {
    if (isLevelEnabled(INFO)) {
      log.info(format, argArray);
    }
  }

  @Override
  public void info(String msg, Throwable t) {
    if (isLevelEnabled(INFO)) {
      log.info(msg, t);
    }
  }

  @Override
  public boolean isWarnEnabled() {
    return isLevelEnabled(WARN);
  }

  @Override
  public void warn(String msg) {
    if (isLevelEnabled(WARN)) {
      log.warn(msg);
    }
  }

  @Override
  public void warn(String format, Object arg) {
    if (isLevelEnabled(WARN)) {
      log.warn(format, arg);
    }
  }

  @Override
  public void warn(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(WARN)) {
      log.warn(format, arg1, arg2);
    }
  }

  @Override
  public void warn(String format, Object... argArray) {
    if (isLevelEnabled(WARN)) {
      log.warn(format, argArray);
    }
  }

  @Override
  public void warn(String msg, Throwable t) {
    if (isLevelEnabled(WARN)) {
      log.warn(msg, t);
    }
  }

  @Override
  public boolean isErrorEnabled() {
    // Same rule as isInfoEnabled: bundled loggers report error as enabled only under trace.
    return isLevelEnabled(ERROR);
  }

  @Override
  public void error(String msg) {
    if (isLevelEnabled(ERROR)) {
      log.error(msg);
    }
  }

  @Override
  public void error(String format, Object arg) {
    if (isLevelEnabled(ERROR)) {
      log.error(format, arg);
    }
  }

  @Override
  public void error(String format, Object arg1, Object arg2) {
    if (isLevelEnabled(ERROR)) {
      log.error(format, arg1, arg2);
    }
  }

  @Override
  public void error(String format, Object... argArray) {
    if (isLevelEnabled(ERROR)) {
      log.error(format, argArray);
    }
  }

  @Override
  public void error(String msg, Throwable t) {
    if (isLevelEnabled(ERROR)) {
      // The throwable is forwarded as its own argument, not formatted into the message.
      log.error(msg, t);
    }
  }
}
