package com.talnolio.xrebel;

/**
 * Indicates that there is no update for the current agent version.
 */
public class NoUpdateAvailableException extends RuntimeException {

  /**
   * Create an update exception with a message describing the exception.
   * @param msg the message
   */
  public  NoUpdateAvailableException (String msg) {
    // Unchecked. UpdateJob catches it and logs it only at trace level.
    super(msg);
  }
}
