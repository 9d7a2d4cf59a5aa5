/*
 * Writes a fixed five-line text header: a start marker, VERSION, JVM_STARTED, LOG_STARTED and an
 * end marker, each ended by the platform line separator. toString renders the same text through a
 * StringWriter. The field values are captured when the object is created, so logStartTime is the
 * construction time in epoch milliseconds.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Log header with the format version and the JVM and log start times.
 */
public class LogHeader {

  private static final String lineSeparator = System.getProperty("line.separator");

  public String version = "2";

  public long jvmStartTime = XRebelRuntime.jvmStarted;

  public long logStartTime = System.currentTimeMillis();

  public void writeHeader(Writer writer) throws IOException {
    writer.write("-------- HEADER --------");
    writer.write(lineSeparator);

    writer.write("VERSION ");
    writer.write(version);
    writer.write(lineSeparator);

    writer.write("JVM_STARTED ");
    writer.write(String.valueOf(jvmStartTime));
    writer.write(lineSeparator);

    writer.write("LOG_STARTED ");
    writer.write(String.valueOf(logStartTime));
    writer.write(lineSeparator);

    writer.write("-------- EOF HEADER --------");
    writer.write(lineSeparator);
  }

  /**
   * StringWriter does not throw IOException, so the catch only satisfies the checked signature of
   * writeHeader.
   */
  @Override
  public String toString() {
    try {
      StringWriter writer = new StringWriter();
      writeHeader(writer);
      return writer.getBuffer().toString();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
