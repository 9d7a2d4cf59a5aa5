package org.zeroturnaround.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the IDE plug-in.
 */
public class IdeStringUtils {

  /**
   * Cut text keeps 37 characters plus the three dots, so it is 40 characters in all.
   */
  static final int ELLIPSIS_LENGTH = 40;

  /**
   * The value of a one-line Groovy assignment "name = value" (as in Grails BuildConfig.groovy), or
   * null when there is none or more than one.
   */
  public static String extractSingleStringGroovyParameterValue(String text, String name) {
    // MULTILINE makes ^ and $ match at each line. The lazy group leaves out trailing blanks and a
    // semicolon, so app.name = "demo"; gives "demo" with its quotes.
    Matcher m = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*=\\s*(.+?)\\s*;?\\s*$", Pattern.MULTILINE).matcher(text);
    if (!m.find()) {
      return null;
    }
    String value = m.group(1);
    // A second assignment of the same name makes the value ambiguous, so the result is null.
    return m.find() ? null : value;
  }

  /** The text without one pair of surrounding single or double quotes. */
  public static String unquoteString(String text) {
    if (text != null && text.length() >= 2) {
      char first = text.charAt(0);
      char last = text.charAt(text.length() - 1);
      // Only matching quotes are removed. A one-character string such as " is returned unchanged.
      if ((first == '"' || first == '\'') && first == last) {
        return text.substring(1, text.length() - 1);
      }
    }
    return text;
  }

  /** The text cut to 40 characters, ending with "..." when cut. */
  public static String ellipsify(String text) {
    if (text == null || text.length() <= ELLIPSIS_LENGTH) {
      return text;
    }
    return text.substring(0, ELLIPSIS_LENGTH - 3) + "...";
  }
}
