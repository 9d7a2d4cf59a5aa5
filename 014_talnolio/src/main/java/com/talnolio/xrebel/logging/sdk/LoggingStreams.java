/*
 * Bundles the standard output stream, the error stream and an optional log writer for loggers to
 * use; createDefault takes the process streams and no writer.
 */
package com.talnolio.xrebel.logging.sdk;

import java.io.PrintStream;
import java.io.Writer;

public class LoggingStreams {

	public final PrintStream stdOut;
	public final PrintStream stdErr;
	/**
	 * Could be null.
	 */
	public final Writer logWriter;
	
	public LoggingStreams(PrintStream stdOut, PrintStream stdErr, Writer logWriter) {
		super();
		this.stdOut = stdOut;
		this.stdErr = stdErr;
		this.logWriter = logWriter;
	}
	
	public static LoggingStreams createDefault() {
		return new LoggingStreams(System.out, System.err, null);
	}
	
}
