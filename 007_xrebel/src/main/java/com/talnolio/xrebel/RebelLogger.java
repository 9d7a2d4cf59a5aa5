/*
 * Front end for internal logging. A one-time initialize configures LogSettings and opens the log
 * file, and then getLogger hands out named loggers whose level is fixed at creation. Each logging
 * call formats its message, drops it unless its level is enabled, and enqueues a LogMessageEvent
 * carrying the calling thread's id and name. Error-level messages are also passed to
 * ErrorReporter. Nothing here writes the file; events go through LogQueue.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.sdk.BugsnagException;
import com.talnolio.xrebel.sdk.logging.InternalLoggingConfiguration;
import com.talnolio.xrebel.sdk.logging.StackTracePrinter;

import java.io.File;
import java.io.Writer;
import java.util.Locale;

/**
 * Logger that puts messages on the log queue.
 */
public final class RebelLogger {

  /**
   * Whether the logging system is initialized.
   */
  private static volatile boolean initialized = false;

  /**
   * Whether opening the log file failed.
   * Once it has failed, messages are no longer queued.
   */
  private static volatile boolean logFailed = false;

  /**
   * The name of this logger.
   */
  private final String name;

  /**
   * The level of this logger.
   *
   * @see LogSettings
   */
  private final int level;

  /**
   * Shared formatter for log timestamps; LogFile.toString uses it for modification times.
   */
  public static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

  static InternalLoggingConfiguration loggingConfiguration;

  /**
   * Creates new instance of this class.
   */
  private RebelLogger(String n, int level) {
    this.name = n;
    this.level = level;
  }

  /**
   * Get a logger with a specific name.
   *
   * @param n The name.
   * @return The logger.
   * @throws IllegalStateException If called before the logging system is initialized.
   */
  public static RebelLogger getLogger(String n) {
    if (initialized) {
      // initialized is set only after LogSettings.init, so this per-name level lookup always sees
      // the parsed configuration.
      return new RebelLogger(n, LogSettings.getLevelForLogger(n));
    } else {
      throw new IllegalStateException("Trying to create a RebelLogger before the loggging system is initialized");
    }
  }

  public void error(String msg) {
    log(msg, null, 2, false);
  }

  public void error(String msg, Object... args) {
    // MessageFormatter fills {} placeholders and returns a trailing Throwable that no placeholder
    // used as a separate throwable, e.g. error("x {}", a, ex) logs "x a" with ex's stack trace.
    FormattingTuple f = MessageFormatter.arrayFormat(msg, args);
    log(f.getMessage(), f.getThrowable(), 2, false);
  }

  public void error(String msg, Throwable e) {
    log(msg, e, 2, false);
  }

  public void warn(String msg) {
    log(msg, null, 3, false);
  }

  public void warn(String msg, Object... params) {
    FormattingTuple f = MessageFormatter.arrayFormat(msg, params);
    log(f.getMessage(), f.getThrowable(), 3, false);
  }

  public void warn(String msg, Throwable e) {
    log(msg, e, 3, false);
  }

  public void info(String msg) {
    log(msg, null, 4, false);
  }

  public void info(String msg, Object... args) {
    FormattingTuple f = MessageFormatter.arrayFormat(msg, args);
    log(f.getMessage(), f.getThrowable(), 4, false);
  }

  public void info(String msg, Throwable e) {
    log(msg, e, 4, false);
  }

  public void debug(String msg) {
    log(msg, null, 5, false);
  }

  public void debug(String msg, Object... args) {
    FormattingTuple f = MessageFormatter.arrayFormat(msg, args);
    log(f.getMessage(), f.getThrowable(), 5, false);
  }

  public void debug(String msg, Throwable e) {
    log(msg, e, 5, false);
  }

  public void trace(String msg) {
    log(msg, null, 6, false);
  }

  public void trace(String msg, Object... args) {
    // Only this overload checks the level before formatting; the others format first and let log
    // discard the result.
    if (isTraceEnabled()) {
      FormattingTuple f = MessageFormatter.arrayFormat(msg, args);
      log(f.getMessage(), f.getThrowable(), 6, false);
    }
  }

  public void trace(String msg, Throwable e) {
    log(msg, e, 6, false);
  }

  public boolean isErrorEnabled() {
    return LogSettings.isErrorLevel(level);
  }

  public boolean isWarnEnabled() {
    return LogSettings.isWarnLevel(level);
  }

  public boolean isInfoEnabled() {
    return LogSettings.isInfoLevel(level);
  }

  public boolean isDebugEnabled() {
    return LogSettings.isDebugLevel(level);
  }

  public boolean isTraceEnabled() {
    return LogSettings.isTraceLevel(level);
  }

  public static synchronized File initialize(InternalLoggingConfiguration configuration, LogStreams streams, Writer header) {
    // Only the first call configures anything; later calls return null without touching settings.
    if (initialized) {
      return null; // ignore repeated calls
    }
    loggingConfiguration = configuration;

    LogSettings.init(loggingConfiguration, streams);
    // Set before the log file is opened, so getLogger works even if opening fails.
    initialized = true;
    File logFile = null;
    if (LogSettings.isLoggingEnabled()) {
      try {
        logFile = RebelLoggerThread.openLogger(streams, loggingConfiguration, header);
      } catch (Throwable e) {
        streams.getOutStream().println(LogSettings.prefix + "WARN Unable to write log file. This is not fatal. Cause: " + e.getClass().getName() + ": " + e.getMessage());
        // The stack trace goes to the error stream only when a header writer was supplied.
        if (header != null) {
          e.printStackTrace(streams.getErrStream());
        }
        // From here on, log() returns early for every message, so nothing more is queued.
        logFailed = true;
      }
    } else {
      // With logging off no file is opened, and any events already queued are discarded.
      LogQueue.clear();
    }
    // Null when logging is off or the log file could not be opened.
    return logFile;
  }

  private void log(String msg, Throwable t, int msgLevel, boolean isRawStack) {
    // Always asks for the full stack trace text of a throwable; every public method here passes
    // false for the raw-stack flag.
    log(msg, t, msgLevel, true, isRawStack);
  }

  private void log(String msg, Throwable t, int msgLevel, boolean notify, boolean isRawStack) {
    if (msg == null && t == null) {
      return; //Do not log anything if message and throwable are null
    }

    // Uses the level fixed at getLogger time; e.g. a logger at info (4) drops debug (5) and trace
    // (6).
    if (!LogSettings.isEnabled(msgLevel, level) || logFailed) {
      return;
    }

    String fullMsg = formatMessage(msg, t, notify);
    Thread currentThread = Thread.currentThread();
    LogQueue.enqueue(
            new LogQueue.LogMessageEvent(msgLevel, currentThread.getId(),
                    currentThread.getName(), fullMsg, name, isRawStack));

    // Report errors, passing the throwable or one built from the message.
    if (msgLevel <= 2) {
      // A message without a throwable is reported with a BugsnagException built from its text, so
      // those errors still reach ErrorReporter. This runs only after the level check above has
      // passed.
      Throwable toSend = t != null ? t : new BugsnagException(msg);
      ErrorReporter.report(new BugsnagEvent(msg, currentThread.getName(), name, toSend));
    }
  }

  private static String formatMessage(String msg, Throwable t, boolean notify) {
    // A message alone is returned as is, and a throwable alone gives just its text. Both together
    // give "msg: " followed by the throwable, as a full stack trace when notify is set or via
    // toString otherwise.
    if (msg != null && t == null) {
      return msg;
    }
    StringBuilder sb = new StringBuilder();
    if (msg != null) {
      sb.append(msg);
    }
    if (t != null) {
      if (msg != null) {
        sb.append(": ");
      }
      if (notify) {
        sb.append(StackTracePrinter.getStackTraceAsString(t));
      } else {
        sb.append(t);
      }
    }
    return sb.toString();
  }

}
