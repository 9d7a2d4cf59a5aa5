/*
 * Cuts the string form of a value to limit characters and appends "..." when it cuts, so a result
 * can be limit plus 3 long. A char array is read as its characters, and null stays null. Example:
 * "abcdef" with limit 4 gives "abcd...".
 */
package com.talnolio.xrebel;

import java.util.Arrays;

public final class StringTruncator {

  public static String truncate(Object text, int limit) {
    if (text instanceof char[]) {
      return truncate((char[]) text, limit);
    } else if (text != null) {
      return truncate(String.valueOf(text), limit);
    } else {
      return null;
    }
  }

  private static String truncate(char[] value, int limit) {
    if (value.length <= limit) {
      return String.valueOf(value);
    } else {
      return String.valueOf(Arrays.copyOf(value, limit)) + "...";
    }
  }

  private static String truncate(String value, int limit) {
    if (value.length() <= limit) {
      return value;
    } else {
      return value.substring(0, limit) + "...";
    }
  }

}
