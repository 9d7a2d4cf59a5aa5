package com.talnolio.xrebel.util;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Hex;

/**
 * Small helpers for log messages and value descriptions.
 */
public final class MiscUtil {

  private MiscUtil() {
  }

  /**
   * The object's class name and identity hash code in hex, as Object.toString would give it
   * without an override, such as {@code java.net.URLClassLoader@1b6d3586}; "null" for null.
   */
  public static String identityToString(Object object) {
    if (object == null) {
      return "null";
    }
    return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
  }

  /**
   * The bytes as lower-case hex digits, two a byte.
   */
  public static String encodeHex(byte[] bytes) {
    return Hex.encodeHexString(bytes);
  }
}
