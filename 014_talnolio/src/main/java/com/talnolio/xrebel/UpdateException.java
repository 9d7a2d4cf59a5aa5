package com.talnolio.xrebel;

/**
 * Indicates an exception in the auto-update process.
 */
public class UpdateException extends RuntimeException {

  /**
   * Create an update exception with a message describing the exception.
   * @param msg the message
   */
  public UpdateException(String msg) {
    // Unchecked, so callers need not declare it.
    super(msg);
  }
}
