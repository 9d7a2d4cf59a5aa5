package com.talnolio.xrebel.sdk.util;

import com.talnolio.xrebel.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class IoUtil {
  /**
   * Copy given input stream to writer and close input stream afterwards.
   *
   * @param in input stream to copy.
   * @param writer writer to write bytes to.
   */
  public static void copyAndClose(InputStream in, Writer writer) throws IOException {
    try {
      // Copy failures still propagate, but the input stream is closed in either case.
      StreamUtils.copy(in, writer);
    } finally {
      // Only the input is closed; the writer stays open and unflushed for the caller.
      StreamUtils.close(in);
    }
  }

  /**
   * Read given input stream into a byte array and close input stream afterwards.
   *
   * @param in input stream to read.
   */
  public static byte[] toByteArrayAndClose(InputStream in) throws IOException {
    try {
      return StreamUtils.toByteArray(in);
    } finally {
      // Closed even if reading fails.
      StreamUtils.close(in);
    }
  }
}
