/*
 * Converts between strings and byte arrays using UTF-8 only, rethrowing the checked encoding
 * exception as IllegalStateException.
 */
package com.talnolio.xrebel.sdk.util;

import java.io.UnsupportedEncodingException;

public class Strings {
  public static final String UTF8 = "UTF-8";
  
  public static byte[] toBytes(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }

  public static String toString(byte[] bytes) {
    // Decodes the whole array; a null array throws NullPointerException at bytes.length.
    return toString(bytes, 0, bytes.length);
  }

  /**
   * offset and length must lie within bytes, otherwise the String constructor throws
   * IndexOutOfBoundsException.
   */
  public static String toString(byte[] bytes, int offset, int length) {
    try {
      return new String(bytes, offset, length, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
    }
  }
}
