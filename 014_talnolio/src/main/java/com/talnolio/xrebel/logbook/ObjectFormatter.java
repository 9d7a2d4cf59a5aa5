/*
 * Turns an object into a string of at most maxLength characters plus "..." when cut. A char array
 * is read as text, and anything else goes through String.valueOf, so null becomes "null".
 */
package com.talnolio.xrebel.logbook;

import java.util.Arrays;

public final class ObjectFormatter {

  public static String truncate(Object message, int maxLength) {
    if (message instanceof char[]) {
      return truncate((char[])message, maxLength);
    }
    return truncate(String.valueOf(message), maxLength);
  }

  private static String truncate(char[] chars, int maxLength) {
    if (chars.length <= maxLength) {
      return String.valueOf(chars);
    }
    // Only the first maxLength characters are copied
    return String.valueOf(Arrays.copyOf(chars, maxLength)) + "...";
  }

  private static String truncate(String s, int maxLength) {
    if (s.length() <= maxLength) {
      return s;
    }
    return s.substring(0, maxLength) + "...";
  }
}
