/*
 * Wraps byte streams in readers and writers fixed to UTF-8, so text never depends on the platform
 * default charset.
 */
package com.talnolio.xrebel.sdk.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Streams {
  public static OutputStreamWriter toWriter(OutputStream os) {
    try {
      return new OutputStreamWriter(os, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }

  public static InputStreamReader toReader(InputStream is) {
    try {
      return new InputStreamReader(is, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }
}
