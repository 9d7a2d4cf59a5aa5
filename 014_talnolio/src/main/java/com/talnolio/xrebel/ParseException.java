package com.talnolio.xrebel;

/**
 * A request body that MultipartParser could not read as multipart/form-data.
 */
public class ParseException extends Exception {
  private static final long serialVersionUID = 1L;

  public ParseException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying IOException from reading the body.
   */
  public ParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
