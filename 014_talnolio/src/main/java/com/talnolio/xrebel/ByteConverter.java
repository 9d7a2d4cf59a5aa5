/*
 * Static UTF-8 helpers over the charset-name String APIs; the checked UnsupportedEncodingException
 * is rethrown as IllegalStateException, since every Java platform must support UTF-8.
 */
package com.talnolio.xrebel;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8 conversions between strings and bytes.
 */
public class ByteConverter {
  public static byte[] encode(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", ex);
    }
  }

  public static String decode(byte[] bytes) {
    return decodeRange(bytes, 0, bytes.length);
  }

  /**
   * offset and length must lie within bytes, or the String constructor throws
   * IndexOutOfBoundsException.
   */
  public static String decodeRange(byte[] bytes, int offset, int length) {
    try {
      return new String(bytes, offset, length, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("UTF-8 has to be supported by the JVM!", ex);
    }
  }
}
