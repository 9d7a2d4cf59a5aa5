/*
 * Adapts the SDK Logger interface onto a RebelLogger. Each leveled method forwards its arguments
 * unchanged to the RebelLogger method of the same name, the echo methods forward to RebelLogger's
 * print variants, and level checks are read from the wrapped logger. The wrapped logger is fixed
 * at construction, and prefix and productPrefix build new instances around a fresh RebelLogger
 * rather than changing this one. The active log file comes from LogWriterThread's current dumper,
 * and monitors come from ThreadProfiler.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.logging.LogFile;
import com.talnolio.xrebel.logging.LogWriterThread;
import com.talnolio.xrebel.logging.RebelLogger;
import com.talnolio.xrebel.ThreadProfiler;

import java.io.File;

public class SDKLoggerImpl implements Logger {

  /**
   * Set once in the constructor; all logging and level checks go through it.
   */
  private final RebelLogger log;

  /**
   * Uses an empty prefix for RebelLogger.create.
   */
  public SDKLoggerImpl() {
    this(RebelLogger.create(""));
  }

  /**
   * Private so that only prefix and productPrefix create loggers from a string.
   */
  private SDKLoggerImpl(String prefix) {
    this(RebelLogger.create(prefix));
  }

  public SDKLoggerImpl(RebelLogger log) {
    this.log = log;
  }

  /** {@inheritDoc} */
  public File getActiveLogFile() {
    // When there is no current dumper there is no active file, so the method returns null instead
    // of throwing.
    LogFile logFile = LogWriterThread.getCurrentDumper();
    return logFile != null ? logFile.getFile() : null;
  }

  public void error(String msg) {
    this.log.error(msg);
  }

  public void error(String format, Object arg) {
    this.log.error(format, arg);
  }

  public void error(String format, Object arg1, Object arg2) {
    this.log.error(format, arg1, arg2);
  }

  public void error(String format, Object... arguments) {
    this.log.error(format, arguments);
  }

  public void error(String msg, Throwable t) {
    this.log.error(msg, t);
  }

  public void warn(String msg) {
    this.log.warn(msg);
  }

  public void warn(String format, Object arg) {
    this.log.warn(format, arg);
  }

  public void warn(String format, Object arg1, Object arg2) {
    this.log.warn(format, arg1, arg2);
  }

  public void warn(String format, Object... arguments) {
    this.log.warn(format, arguments);
  }

  public void warn(String msg, Throwable t) {
    this.log.warn(msg, t);
  }

  public void info(String msg) {
    this.log.info(msg);
  }

  public void info(String format, Object arg) {
    this.log.info(format, arg);
  }

  public void info(String format, Object arg1, Object arg2) {
    this.log.info(format, arg1, arg2);
  }

  public void info(String format, Object... arguments) {
    this.log.info(format, arguments);
  }

  public void info(String msg, Throwable t) {
    this.log.info(msg, t);
  }

  public void debug(String msg) {
    this.log.debug(msg);
  }

  public void debug(String format, Object arg) {
    this.log.debug(format, arg);
  }

  public void debug(String format, Object arg1, Object arg2) {
    this.log.debug(format, arg1, arg2);
  }

  public void debug(String format, Object... arguments) {
    this.log.debug(format, arguments);
  }

  public void debug(String msg, Throwable t) {
    this.log.debug(msg, t);
  }

  public void trace(String msg) {
    this.log.trace(msg);
  }

  public void trace(String format, Object arg) {
    this.log.trace(format, arg);
  }

  public void trace(String format, Object arg1, Object arg2) {
    this.log.trace(format, arg1, arg2);
  }

  public void trace(String format, Object... arguments) {
    this.log.trace(format, arguments);
  }

  public void trace(String msg, Throwable t) {
    this.log.trace(msg, t);
  }

  public void log(LogEvent event) {
    this.log.log(event);
  }

  /**
   * Maps the level to the matching varargs method. A level outside the five listed throws
   * UnsupportedOperationException, and a null level makes the switch throw NullPointerException.
   */
  public void log(Logger.Level level, String format, Object... arguments) {
    switch (level) {
      case TRACE:
        log.trace(format, arguments);
        break;

      case DEBUG:
        log.debug(format, arguments);
        break;

      case INFO:
        log.info(format, arguments);
        break;

      case WARN:
        log.warn(format, arguments);
        break;

      case ERROR:
        log.error(format, arguments);
        break;

      default:
        throw new UnsupportedOperationException("Level not supported: " + level);
    }
  }

  public boolean isErrorEnabled() {
    return this.log.isErrorEnabled();
  }

  public boolean isWarnEnabled() {
    return this.log.isWarnEnabled();
  }

  public boolean isInfoEnabled() {
    return this.log.isInfoEnabled();
  }

  public boolean isDebugEnabled() {
    return this.log.isDebugEnabled();
  }

  public boolean isTraceEnabled() {
    return this.log.isTraceEnabled();
  }

  /**
   * The echo variants call RebelLogger's print methods, not its error, warn or info methods.
   */
  public void errorEcho(String msg) {
    this.log.printError(msg);
  }

  public void errorEcho(String format, Object... arguments) {
    this.log.printError(format, arguments);
  }

  public void errorEcho(String msg, Throwable t) {
    this.log.printError(msg, t);
  }

  public void warnEcho(String msg) {
    this.log.printWarn(msg);
  }

  public void warnEcho(String format, Object... arguments) {
    this.log.printWarn(format, arguments);
  }

  public void warnEcho(String msg, Throwable t) {
    this.log.printWarn(msg, t);
  }

  public void infoEcho(String msg) {
    this.log.printInfo(msg);
  }

  public void infoEcho(String format, Object... arguments) {
    this.log.printInfo(format, arguments);
  }

  public void infoEcho(String msg, Throwable t) {
    this.log.printInfo(msg, t);
  }

  /**
   * The returned monitor is whatever ThreadProfiler.start gives, and the caller ends it with
   * stop().
   */
  public PerformanceMonitor createMonitor(String description) {
    return ThreadProfiler.start(description);
  }

  /**
   * The new logger is built from the tag alone, so this logger's own prefix is not carried into
   * it.
   */
  public Logger prefix(String tag) {
    return new SDKLoggerImpl(tag);
  }

  /**
   * Built the same way as prefix: the argument becomes the new logger's prefix.
   */
  public Logger productPrefix(String suffix) {
    return new SDKLoggerImpl(suffix);
  }

}
