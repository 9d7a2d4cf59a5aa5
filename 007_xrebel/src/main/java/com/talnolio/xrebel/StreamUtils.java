package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

/**
 * Reading, writing, copying and closing streams. Text read from a byte stream is taken as UTF-8.
 */
public final class StreamUtils {

  private StreamUtils() {
  }

  /**
   * Closes the stream, ignoring null and any IOException.
   */
  public static void close(Closeable closeable) {
    closeQuietly(closeable);
  }

  /**
   * Closes the stream, ignoring null and any IOException.
   */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  public static long copy(InputStream in, OutputStream out) throws IOException {
    return IOUtils.copyLarge(in, out);
  }

  /**
   * Copies the bytes to the writer as UTF-8 text.
   */
  public static void copy(InputStream in, Writer out) throws IOException {
    IOUtils.copy(in, out, StandardCharsets.UTF_8);
  }

  public static String readAll(Reader reader) throws IOException {
    return IOUtils.toString(reader);
  }

  public static String readAll(InputStream in) throws IOException {
    return IOUtils.toString(in, StandardCharsets.UTF_8);
  }

  public static String readFully(InputStream in) throws IOException {
    return readAll(in);
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    return IOUtils.toByteArray(in);
  }

  public static byte[] toByteArray(InputStream in) throws IOException {
    return IOUtils.toByteArray(in);
  }

  public static List<String> readLines(InputStream in, String encoding) throws IOException {
    return IOUtils.readLines(in, encoding);
  }

  /**
   * Writes each line followed by the line ending.
   */
  public static void writeLines(Collection<?> lines, String lineEnding, OutputStream out, String encoding) throws IOException {
    IOUtils.writeLines(lines, lineEnding, out, encoding);
  }

  public static void write(String text, Writer writer) throws IOException {
    if (text != null) {
      writer.write(text);
    }
  }
}
