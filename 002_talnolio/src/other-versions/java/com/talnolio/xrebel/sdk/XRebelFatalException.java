/*
 * Unchecked exception whose message-and-cause constructor folds the cause's text into the message.
 */
package com.talnolio.xrebel.sdk;

public class XRebelFatalException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public XRebelFatalException(String message, Throwable cause) {
    super(addMessage(message, cause), cause);
  }

  private static String addMessage(String message, Throwable cause) {
    // A null cause leaves the message unchanged instead of appending ": null".
    return cause == null ? message : message + ": " + cause;
  }

  public XRebelFatalException(String message) {
    super(message);
  }

  public XRebelFatalException(Throwable cause) {
    super(cause);
  }
}
