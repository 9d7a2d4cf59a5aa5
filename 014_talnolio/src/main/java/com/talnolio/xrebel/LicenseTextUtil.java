package com.talnolio.xrebel;

import java.nio.charset.StandardCharsets;

/**
 * Converts license text to and from its UTF-8 bytes.
 */
public class LicenseTextUtil {

  /**
   * Malformed UTF-8 input becomes replacement characters rather than an error.
   */
  public static String toText(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
