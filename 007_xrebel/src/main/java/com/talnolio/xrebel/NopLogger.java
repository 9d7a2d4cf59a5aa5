/*
 * SLF4J logger that prints every call straight to a LoggingStreams pair, with the level name in
 * front of the text. ERROR text goes to stdErr, and WARN, INFO, DEBUG and TRACE text goes to
 * stdOut. MessageFormatter fills in placeholder formats, and MarkerIgnoringBase drops markers.
 * Every is*Enabled check returns true, so no level is filtered out.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MarkerIgnoringBase;
import com.talnolio.xrebel.bundled.org.slf4j.helpers.MessageFormatter;
import com.talnolio.xrebel.sdk.logging.LoggingStreams;

public class NopLogger extends MarkerIgnoringBase {

	/**
	 * Shared instance built at class initialization over LoggingStreams.createDefault(); callers
	 * can pass other streams to the constructor instead.
	 */
	public final static Logger defaultLogger = new NopLogger(LoggingStreams.createDefault());

	private final LoggingStreams streams;

	public NopLogger(LoggingStreams streams) {
		this.streams = streams;
	}

	@Override
	public void error(String msg) {
		streams.stdErr.println("ERROR: " + msg);
	}

	@Override
	public void error(String format, Object arg) {
		// MessageFormatter fills {} placeholders in order: format("took {} ms", 12) gives the line
		// "ERROR: took 12 ms".
		streams.stdErr.println("ERROR: " + MessageFormatter.format(format, arg).getMessage());
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		streams.stdErr.println("ERROR: " + MessageFormatter.format(format, arg1, arg2).getMessage());
	}

	@Override
	public void error(String format, Object... arguments) {
		// The varargs forms use arrayFormat, which takes all arguments as one array.
		streams.stdErr.println("ERROR: " + MessageFormatter.arrayFormat(format, arguments).getMessage());
	}

	@Override
	public void error(String msg, Throwable t) {
		streams.stdErr.println("ERROR: " + msg);
		// With a null throwable only the message line is printed; otherwise the throwable's
		// message follows on its own line, then its stack trace.
		if(t != null) {
			streams.stdErr.println(t.getMessage());
			t.printStackTrace(streams.stdErr);
		}
	}

	/**
	 * WARN text uses stdOut, unlike ERROR, which uses stdErr.
	 */
	@Override
	public void warn(String msg) {
		streams.stdOut.println("WARN: " + msg);
	}

	@Override
	public void warn(String format, Object arg) {
		streams.stdOut.println("WARN: " + MessageFormatter.format(format, arg).getMessage());
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		streams.stdOut.println("WARN: " + MessageFormatter.format(format, arg1, arg2).getMessage());
	}

	@Override
	public void warn(String format, Object... arguments) {
		streams.stdOut.println("WARN: " + MessageFormatter.arrayFormat(format, arguments).getMessage());
	}

	@Override
	public void warn(String msg, Throwable t) {
		streams.stdOut.println("WARN: " + msg);
		// For this and the other non-error levels, the two text lines go to stdOut but the stack
		// trace is printed to stdErr.
		if(t != null) {
			streams.stdOut.println(t.getMessage());
			t.printStackTrace(streams.stdErr);
		}
	}

	@Override
	public void info(String msg) {
		streams.stdOut.println("INFO: " + msg);
	}

	@Override
	public void info(String format, Object arg) {
		streams.stdOut.println("INFO: " + MessageFormatter.format(format, arg).getMessage());
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		streams.stdOut.println("INFO: " + MessageFormatter.format(format, arg1, arg2).getMessage());
	}

	@Override
	public void info(String format, Object... arguments) {
		streams.stdOut.println("INFO: " + MessageFormatter.arrayFormat(format, arguments).getMessage());
	}

	@Override
	public void info(String msg, Throwable t) {
		streams.stdOut.println("INFO: " + msg);
		if(t != null) {
			streams.stdOut.println(t.getMessage());
			t.printStackTrace(streams.stdErr);
		}
	}

	@Override
	public void debug(String msg) {
		streams.stdOut.println("DEBUG: " + msg);
	}

	@Override
	public void debug(String format, Object arg) {
		streams.stdOut.println("DEBUG: " + MessageFormatter.format(format, arg).getMessage());
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		streams.stdOut.println("DEBUG: " + MessageFormatter.format(format, arg1, arg2).getMessage());
	}

	@Override
	public void debug(String format, Object... arguments) {
		streams.stdOut.println("DEBUG: " + MessageFormatter.arrayFormat(format, arguments).getMessage());
	}

	@Override
	public void debug(String msg, Throwable t) {
		streams.stdOut.println("DEBUG: " + msg);
		if(t != null) {
			streams.stdOut.println(t.getMessage());
			t.printStackTrace(streams.stdErr);
		}
	}

	/**
	 * TRACE output is printed every time, like every other level, because isTraceEnabled always
	 * returns true.
	 */
	@Override
	public void trace(String msg) {
		streams.stdOut.println("TRACE: " + msg);
	}

	@Override
	public void trace(String format, Object arg) {
		streams.stdOut.println("TRACE: " + MessageFormatter.format(format, arg).getMessage());
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		streams.stdOut.println("TRACE: " + MessageFormatter.format(format, arg1, arg2).getMessage());
	}

	@Override
	public void trace(String format, Object... arguments) {
		streams.stdOut.println("TRACE: " + MessageFormatter.arrayFormat(format, arguments).getMessage());
	}

	@Override
	public void trace(String msg, Throwable t) {
		streams.stdOut.println("TRACE: " + msg);
		if(t != null) {
			streams.stdOut.println(t.getMessage());
			t.printStackTrace(streams.stdErr);
		}
	}

	/**
	 * All five level checks return true, so callers that guard their log calls always build and
	 * print the message.
	 */
	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public boolean isTraceEnabled() {
		return true;
	}

}
