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
 * Reading, writing, copying and closing streams, and validating file names. Text read from a byte
 * stream is taken as UTF-8.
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
      // Only IOException is swallowed; a RuntimeException from close still propagates.
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  public static long copy(InputStream in, OutputStream out) throws IOException {
    // copyLarge returns a long count, so streams over 2 GiB are counted correctly.
    return IOUtils.copyLarge(in, out);
  }

  /**
   * Copies the bytes to the writer as UTF-8 text.
   */
  public static void copy(InputStream in, Writer out) throws IOException {
    IOUtils.copy(in, out, StandardCharsets.UTF_8);
  }

  public static String readAll(Reader reader) throws IOException {
    // The reader is read to its end but not closed; the caller still owns it.
    return IOUtils.toString(reader);
  }

  public static String readAll(InputStream in) throws IOException {
    return IOUtils.toString(in, StandardCharsets.UTF_8);
  }

  public static String readFully(InputStream in) throws IOException {
    return readAll(in);
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    // Reads to end of stream and leaves the stream open.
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
    // A null text writes nothing instead of throwing.
    if (text != null) {
      writer.write(text);
    }
  }

  /**
   * Copy an input stream to an outputstream
   * @param in the input stream
   * @param out the outputstream
   * @param close a boolean value indicating if to close the stream
   * @return a long representing the number of bytes copied
   * @throws IOException
   */
  public static long copy(InputStream in, OutputStream out, boolean close) throws IOException {
    // Uses a fresh 8 KiB buffer per call.
    return copy(in, out, close, new byte[8192]);
  }

  /**
   * Copy an input stream to an outputstream
   * @param in the input stream
   * @param out the outputstream
   * @param close a boolean value indicating if to close the stream
   * @param buffer the byte array buffer
   * @return a long representing the number of bytes copied
   * @throws IOException
   */
  public static long copy(InputStream in, OutputStream out, boolean close, byte[] buffer) throws IOException {
    long count = 0L;
    try {
      while (true) {
        // The buffer must be non-empty. A read into a zero-length array returns 0, never -1, so
        // the loop would not end.
        int n = in.read(buffer);
        // Only -1 ends the copy; a zero-byte read just loops again.
        if (n == -1) {
          break;
        } else if (n > 0) {
          count += n;
          // With a null output the input is still drained and counted.
          if (out != null) {
            out.write(buffer, 0, n);
          }
        }
      }
      if (out != null) {
        if (close) {
          out.close();
        } else {
          out.flush();
        }
        // Nulling the streams after a normal close keeps the finally block from closing
        // them twice; if an exception escapes, they are still set and get closed quietly
        // there.
        out = null;
      }
      // The input is always closed on success; only the output follows the close flag.
      in.close();
      in = null;
      return count;
    } finally {
      StreamUtils.closeQuietly(in);
      // The output is closed on failure only when the caller asked for closing.
      if (close) {
        StreamUtils.closeQuietly(out);
      }
    }
  }

  /**
   * Validates the file name for any null bytes
   * @param fragment the file name
   * @return the file name if valid (has no null bytes) else it throws an exception
   */
  public static String validateFileName(String fragment) {
    // Null passes through unchanged; only names containing a NUL character are rejected.
    if (fragment != null && fragment.indexOf('\0') != -1) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < fragment.length(); i++) {
        char c = fragment.charAt(i);
        switch (c) {
          case '\0':
            // NUL is shown as a visible backslash-zero so the message stays printable.
            sb.append("\\0");
            break;
          default:
            sb.append(c);
            break;
        }
      }
      // The exception carries the raw name, and only the message shows NUL escaped. Example:
      // "a\0b" gives the message Invalid file name: a\0b.
      throw new NamedRuntimeException(fragment, "Invalid file name: " + sb);
    }
    return fragment;
  }
}
