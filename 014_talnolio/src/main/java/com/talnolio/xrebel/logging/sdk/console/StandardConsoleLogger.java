/*
 * Formats slf4j-style message patterns and prints them with a timestamp and prefix to the streams
 * in LoggingStreams. Each show method lets MessageFormatter fill in arguments and separate a
 * trailing throwable. showInConsole then sends info to standard output, and warnings and errors to
 * standard error with the level name inserted. Any throwable is appended as a full stack trace
 * from StackTracePrinter.
 */
package com.talnolio.xrebel.logging.sdk.console;

import com.talnolio.xrebel.bundled.org.slf4j.helpers.FormattingTuple;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.StackTracePrinter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger writing timestamped messages to the console.
 *
 * <p>Info messages go to {@link LoggingStreams#stdOut}, warnings and errors to {@link LoggingStreams#stdErr}.
 *
 * <p>Prefix allows to differentiate different loggers when needed.
 *
 * <p>It is not synchronized.
 */
public class StandardConsoleLogger extends ConsoleLoggerImpl {

	public enum Level {INFO, WARNING, ERROR}

	/**
	 * Millisecond precision, and a fixed English locale so the output does not follow the default
	 * locale.
	 */
	private static final DateFormat LOG_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	private final LoggingStreams streams;
	private final String prefix;

	public StandardConsoleLogger(LoggingStreams streams, String prefix) {
		this.streams = streams;
		this.prefix = prefix;
	}

	@Override
	public void showInfo(String message, Object... args) {
		// arrayFormat replaces each {} with the next argument. A final Throwable argument that no
		// placeholder uses is returned separately as the tuple's throwable.
		FormattingTuple formattingTuple = MessageFormatter.arrayFormat(message, args); 
		showInConsole(formattingTuple.getMessage(), formattingTuple.getThrowable(), Level.INFO);
	}

	@Override
	public void showWarning(String message, Object... args) {
		FormattingTuple formattingTuple = MessageFormatter.arrayFormat(message, args); 
		showInConsole(formattingTuple.getMessage(), formattingTuple.getThrowable(), Level.WARNING);
	}

	@Override
	public void showError(String message, Object... args) {
		FormattingTuple formattingTuple = MessageFormatter.arrayFormat(message, args);
		showInConsole(formattingTuple.getMessage(), formattingTuple.getThrowable(), Level.ERROR);
	}

	protected void showInConsole(String message, Throwable throwable, Level level) {
		message = getMessage(message, throwable, true);

		// The trailing space separates the time from the prefix; the prefix itself gets no
		// separator, so it must carry its own.
		String time = LOG_TIMESTAMP_FORMAT.format(new Date()) + " ";
		if(Level.INFO == level) {
			streams.stdOut.println(time + prefix + message);
		} else {
			streams.stdErr.println(time + prefix + level + " " + message);
		}
	}

	private static String getMessage(String message, Throwable throwable, boolean printStackTrace) {
		// With a message and no throwable the text passes through unchanged; otherwise the
		// message, a ": " separator and the trace are joined, each only when present.
		if (message != null && throwable == null) {
			return message;
		}

		StringBuilder builder = new StringBuilder();

		if (message != null) {
			builder.append(message);
		}

		if (throwable != null) {
			if (message != null) {
				builder.append(": ");	
			}

			if (printStackTrace) {
				builder.append(StackTracePrinter.getStackTraceAsString(throwable));
			} else {
				builder.append(throwable);
			}
		}
		
		return builder.toString();
	}

}
