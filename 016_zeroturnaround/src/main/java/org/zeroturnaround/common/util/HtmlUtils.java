package org.zeroturnaround.common.util;

/**
 * Small HTML snippets for notification and guide texts.
 */
public class HtmlUtils {

  /** A link whose href is the command the notification listener runs. */
  public static String link(String command, String text) {
    // Both arguments go in as they are, so quotes or markup in them become part of the HTML.
    return "<a href=\"" + command + "\">" + text + "</a>";
  }

  public static String whiteSpace(int count) {
    StringBuilder sb = new StringBuilder();
    // A count of zero or less gives an empty string.
    for (int i = 0; i < count; i++) {
      sb.append("&nbsp;");
    }
    return sb.toString();
  }

  public static String fat(String text) {
    return "<b>" + text + "</b>";
  }

  public static String largeText(String text) {
    return "<font size=\"+1\">" + text + "</font>";
  }
}
