/*
 * Renders the version-2 log header block shown above: a start marker, the version, the JVM and log
 * start times in epoch millis, and an end marker, each followed by the platform line separator.
 * Field defaults are captured when an instance is created, so logStarted is the construction time
 * unless reassigned. toString writes the same block into an in-memory writer.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * LogHeader version 2:
 *
 * -------- HEADER --------
 * VERSION 2
 * JVM_STARTED &lt;millis&gt;
 * LOG_STARTED &lt;millis&gt;
 * -------- EOF HEADER --------
 */
public class LogHeader {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	public String version = "2";
	public long jvmStarted = XRebelRuntime.jvmStarted;
	public long logStarted = System.currentTimeMillis();

	public void writeHeader(Writer writer) throws IOException {
		writer.write("-------- HEADER --------");
		writer.write(LINE_SEPARATOR);
		writer.write("VERSION ");
		writer.write(version);
		writer.write(LINE_SEPARATOR);
		writer.write("JVM_STARTED ");
		writer.write(String.valueOf(jvmStarted));
		writer.write(LINE_SEPARATOR);
		writer.write("LOG_STARTED ");
		writer.write(String.valueOf(logStarted));
		writer.write(LINE_SEPARATOR);
		writer.write("-------- EOF HEADER --------");
		writer.write(LINE_SEPARATOR);
	}

	@Override
	public String toString() {
		try {
			StringWriter writer = new StringWriter();
			this.writeHeader(writer);
			return writer.getBuffer().toString();
		} catch (IOException e) {
			// StringWriter's write methods do not declare IOException, but the checked exception
			// still has to be handled; it is logged and rethrown unchecked.
			LoggerFactory.getLogger("Util").errorEcho(null, e);
			throw new RuntimeException(e);
		}
	}

}
