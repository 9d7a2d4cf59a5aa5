/*
 * Wraps an OutputStream in a UTF-8 OutputStreamWriter, turning the checked
 * UnsupportedEncodingException into IllegalStateException since UTF-8 support is mandatory.
 */
package com.talnolio.xrebel;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Utf8Writers {
  public static OutputStreamWriter createUtf8Writer(OutputStream stream) {
    try {
      return new OutputStreamWriter(stream, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }
}
