package com.talnolio.xrebel.sdk.wire;

/**
 * A form value that was refused, with the name of the form field (empty for the whole form) and
 * the message shown next to it.
 */
public class ValidationError extends Exception {

  private static final long serialVersionUID = 1L;

  public final String field;
  public final String error;

  public ValidationError(String field, String error) {
    // error is also the exception message, so getMessage() returns it.
    super(error);
    this.field = field;
    this.error = error;
  }
}
