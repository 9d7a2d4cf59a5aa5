/*
 * Named logger that formats messages and hands them to LogQueue as entries tagged with level,
 * thread and logger name; level 2 and lower are also sent to ErrorReporter. Loggers created before
 * initialize have no maxLevel and pass every level, and their entries are marked unfiltered. The
 * first message logged after initialization fetches the level from XRebelLog. initialize sets up
 * the shared settings, XRebelLog, ThreadProfiler and the log writer thread, and only its first
 * call has an effect. The print methods also write directly to the process streams when
 * XRebelLog's console output is off.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.BugsnagEvent;
import com.talnolio.xrebel.ErrorReporter;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.FastDateFormat;
import com.talnolio.xrebel.PerformanceSettings;
import com.talnolio.xrebel.ThreadProfiler;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.logging.sdk.BugsnagException;
import com.talnolio.xrebel.sdk.LogEvent;

import java.io.File;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

/**
 * A simple logging facility.
 */
public final class RebelLogger {

	/**
	 * Set once by initialize; loggers check it to decide whether maxLevel can be resolved yet.
	 */
	private static volatile boolean initialized = false;

	/**
	 * After the log writer fails to start, messages from loggers whose level is already resolved
	 * are dropped in logInternal.
	 */
	private static volatile boolean fileLogFailed = false;

	public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Built from the PropertySourceReader in initialize and passed to XRebelLog, ThreadProfiler
	 * and the log writer thread.
	 */
	static PerformanceSettings globalSink;

	/**
	 * Every logger instance has it's name.
	 * Name is used for the following:
	 * <p>
	 * - to identify the source of the log message
	 * <p>
	 * - to identify the maximum logging level
	 */
	private final String name;

	/**
	 * Maximum allowed logging level for specific logger.
	 * If maxLevel is not set, it will be calculated after logger instance has been created.
	 * maxLevel is used to filter out messages that are too verbose according to the logging settings.
	 */
	private Integer maxLevel;

	private RebelLogger(String name) {
		this.name = name;
		if (initialized) {
			maxLevel = XRebelLog.getLevelFor(name);
		} else {
			// set to indicate missing, therefore message should be filtered later
			maxLevel = null;
		}
	}

	/**
	 * Create a logger with specific name.
	 * 
	 * @param name of the logger
	 * @return new instance of RebelLogger
	 */
	public static RebelLogger create(String name) {
		return new RebelLogger(name);
	}

	/**
	 * Logging methods. Levels: 2 error, 3 warn, 4 info, 5 debug, 6 trace.
	 */

	public void error(String message) {
		log(message, null, 2, false);
	}

	public void error(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		log(tuple.getMessage(), tuple.getThrowable(), 2, false);
	}

	public void error(String message, Throwable t) {
		log(message, t, 2, false);
	}

	public void warn(String message) {
		log(message, null, 3, false);
	}

	public void warn(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		log(tuple.getMessage(), tuple.getThrowable(), 3, false);
	}

	public void warn(String message, Throwable t) {
		log(message, t, 3, false);
	}

	public void info(String message) {
		log(message, null, 4, false);
	}

	public void info(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		log(tuple.getMessage(), tuple.getThrowable(), 4, false);
	}

	public void info(String message, Throwable t) {
		log(message, t, 4, false);
	}

	public void debug(String message) {
		log(message, null, 5, false);
	}

	public void debug(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		log(tuple.getMessage(), tuple.getThrowable(), 5, false);
	}

	public void debug(String message, Throwable t) {
		log(message, t, 5, false);
	}

	public void trace(String message) {
		log(message, null, 6, false);
	}

	/**
	 * Only this variant checks the level before formatting, which skips the formatting work; the
	 * others format first and are filtered inside logInternal.
	 */
	public void trace(String format, Object... arguments) {
		if (isTraceEnabled()) {
			FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
			log(tuple.getMessage(), tuple.getThrowable(), 6, false);
		}
	}

	public void trace(String message, Throwable t) {
		log(message, t, 6, false);
	}

	/**
	 * Logger configuration methods
	 */

	public boolean isLoggable(int level) {
		// While maxLevel is unresolved, this check and every isXxxEnabled below return true.
		return maxLevel == null || XRebelLog.isLevelInRange(level, maxLevel);
	}

	public boolean isErrorEnabled() {
		return maxLevel == null || XRebelLog.isErrorEnabled(maxLevel);
	}

	public boolean isWarnEnabled() {
		return maxLevel == null || XRebelLog.isWarnEnabled(maxLevel);
	}

	public boolean isInfoEnabled() {
		return maxLevel == null || XRebelLog.isInfoEnabled(maxLevel);
	}

	public boolean isDebugEnabled() {
		return maxLevel == null || XRebelLog.isDebugEnabled(maxLevel);
	}

	public boolean isTraceEnabled() {
		return maxLevel == null || XRebelLog.isTraceLevel(maxLevel);
	}

	/**
	 * Print methods: write to the console and log the message as well
	 */

	public void printError(String message) {
		// The plain and throwable printError variants go through printToConsole and the error
		// stream. The varargs variant below uses printToStream at level 2 and writes to the output
		// stream instead.
		printToConsole(message, null, false);
	}

	public void printError(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		printToStream(tuple.getMessage(), tuple.getThrowable(), 2, false);
	}

	public void printError(String message, Throwable t) {
		printToConsole(message, t, false);
	}

	public void printWarn(String message) {
		printToStream(message, null, 3, false);
	}

	public void printWarn(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		printToStream(tuple.getMessage(), tuple.getThrowable(), 3, false);
	}

	public void printWarn(String message, Throwable t) {
		printToStream(message, t, 3, false);
	}

	public void printInfo(String message) {
		printToStream(message, null, 4, false);
	}

	public void printInfo(String format, Object... arguments) {
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		printToStream(tuple.getMessage(), tuple.getThrowable(), 4, false);
	}

	public void printInfo(String message, Throwable t) {
		printToStream(message, t, 4, false);
	}

	/**
	 * Uses the event's own stack-trace choice, whereas the level methods always include the trace.
	 * Parameters are substituted only when a non-empty array is present.
	 */
	public void log(LogEvent event) {
		if (isLoggable(event.getLevel())) {
			String message;
			Object[] parameters = event.getParameters();
			if (parameters != null && parameters.length > 0) {
				message = MessageFormatter.arrayFormat(event.getMessage(), parameters).getMessage();
			} else {
				message = event.getMessage();
			}

			logInternal(message, event.getException(), event.getLevel(), event.shouldLogStacktrace(), false);
		}
	}

	/**
	 * Initializes the logging. Only the first call has an effect.
	 * 
	 * @return the log file, or null
	 */
	public static synchronized File initialize(PropertySourceReader settings, LogStreams processIO, Writer writer) {
		// Later calls return null even if the first call opened a log file.
		if (initialized) {
			return null;
		}

		// XRebelLog is initialized before initialized is set, because once the flag is true,
		// loggers call XRebelLog.getLevelFor.
		globalSink = new PerformanceSettings(settings);
		XRebelLog.init(globalSink, processIO);
		ThreadProfiler.init(globalSink);

		initialized = true;
		File logFile = null;
		if (XRebelLog.isEnabled()) {
			try {
				logFile = LogWriterThread.start(processIO, globalSink, writer);
			} catch (Throwable t) {
				// can't init file writer
				processIO.getOutStream().println(XRebelLog.prefix + "WARN Unable to write log file. This is not fatal. Cause: " + t.getClass().getName() + ": " + t.getMessage());
				if (writer != null) {
					t.printStackTrace(processIO.getErrStream());
				}
				// Makes loggers with a resolved level drop further messages; see logInternal.
				fileLogFailed = true;
			}
		} else {
			// logging was disabled, drop the messages queued before this initialization
			LogQueue.clear();
		}
		return logFile;
	}

	/**
	 * Every level method routes here with logStacktrace true, so an attached throwable is always
	 * written through ThrowableFormatter.
	 */
	private void log(String message, Throwable t, int level, boolean once) {
		logInternal(message, t, level, true, once);
	}

	private void logInternal(String message, Throwable t, int level, boolean logStacktrace, boolean once) {
		// Nothing is written when both are null; a throwable alone is enough.
		if (message == null && t == null) {
			return;
		}

		// filtered records whether the level was already known. When maxLevel is null, the level
		// check is skipped and the entry is enqueued with filtered set to false.
		boolean filtered = maxLevel != null;
		if (filtered) {
			if (!XRebelLog.isLevelInRange(level, maxLevel) || fileLogFailed) {
				return;
			}
		} else if (initialized) {
			// lazy evaluation
			maxLevel = XRebelLog.getLevelFor(name);
			Thread t2 = Thread.currentThread();
			LogQueue.enqueue(new LogQueue.MessageEntry(5, t2.getId(), t2.getName(), "Calculated maximum logging level after logger instance creation", "Core-Logger", false, true));
		}

		String result = formatMessage(message, t, logStacktrace);
		Thread thread = Thread.currentThread();

		LogQueue.enqueue(new LogQueue.MessageEntry(level, thread.getId(), thread.getName(), result, name, once, filtered));

		// For levels 2 and below, a BugsnagException built from the message is used when no
		// throwable was given, so the error report always carries one.
		if (level <= 2) {
			Throwable rootThrowable = (t == null) ? new BugsnagException(message) : t;
			ErrorReporter.report(new BugsnagEvent(message, thread.getName(), name, rootThrowable));
		}
	}

	private void printToConsole(String message, Throwable t, boolean once) {
		if (message == null && t == null) {
			return;
		}

		// When console logging is off, the message is printed directly to the error stream with a
		// timestamp, the prefix and the level-2 name; it is logged at level 2 either way.
		if (!XRebelLog.isConsoleEnabled()) {
			String formattedMessage = formatMessage(message, t, true);
			String timestamp = RebelLogger.DATE_FORMAT.format(new Date());
			String levelStr = XRebelLog.getLevelName(2) + " ";
			XRebelLog.getErrStream().println(timestamp + " " + XRebelLog.prefix + levelStr + formattedMessage);
		}

		log(message, t, 2, once);
	}

	private void printToStream(String message, Throwable t, int level, boolean once) {
		if (message == null && t == null) {
			return;
		}

		// Direct printing happens only when both console and echo output are off. Info lines omit
		// the level name; other levels use the trimmed level name.
		if (!(XRebelLog.isConsoleEnabled() || XRebelLog.isEchoEnabled())) {
			String formattedMessage = formatMessage(message, t, true);
			String timestamp = RebelLogger.DATE_FORMAT.format(new Date());
			if (level == 4) {
				XRebelLog.getOutStream().println(timestamp + " " + XRebelLog.prefix + formattedMessage);
			} else {
				String levelStr = XRebelLog.getLevelName(level).trim() + " ";
				XRebelLog.getOutStream().println(timestamp + " " + XRebelLog.prefix + levelStr + formattedMessage);
			}
		}

		log(message, t, level, once);
	}

	/**
	 * Example: message "x" with no throwable returns "x"; "x" with an exception returns "x: "
	 * followed by the formatted trace, or by the exception's toString when logStacktrace is false.
	 * A null message with a throwable omits the ": " separator.
	 */
	private static String formatMessage(String message, Throwable t, boolean logStacktrace) {
		if (message != null && t == null) {
			return message;
		}

		StringBuilder sb = new StringBuilder();
		if (message != null) {
			sb.append(message);
		}
		if (t != null) {
			if (message != null) {
				sb.append(": ");
			}
			if (logStacktrace) {
				sb.append(ThrowableFormatter.formatThrowable(t));
			} else {
				// without stacktrace only the exception itself is appended
				sb.append(t);
			}
		}
		return sb.toString();
	}

}
