/*
 * Static helpers that shorten error messages for display and find the message of a throwable's
 * innermost cause.
 */
package com.talnolio.xrebel.sdk.util;

public class ErrorFormatter {

  public static String shortenErrorMessage(String message) {
    if (message == null) {
      return message;
    }

    if (message.endsWith("Connection refused")) {
      return message.replaceAll(" \\[.*?\\] ", " ");
    }

    else if (message.startsWith("URI does not specify a valid host name")) {
      return "Invalid Team URL";
    }

    return message;
  }

  /**
   * Returns the message of the innermost cause of the given throwable.
   */
  public static String getRootCauseMessage(Throwable e) {
    return getRootCauseMessage(e, null);
  }

  /**
   * Each step passes the current message down, so the deepest throwable's message wins even when
   * it is null; defaultMessage is returned only when e itself is null.
   */
  public static String getRootCauseMessage(Throwable e, String defaultMessage) {
    if (e != null) {
      return getRootCauseMessage(e.getCause(), e.getMessage());
    } else {
      return defaultMessage;
    }
  }
}
