package com.talnolio.xrebel.licensing;

/**
 * Checked exception for license problems with a message.
 */
public class LicenseMessageException extends LicenseException {

  private static final long serialVersionUID = 1337L;

  private final String message;

  public LicenseMessageException(String message) {
    this(message, null);
  }

  public LicenseMessageException(String message, ErrorCode code) {
    super(code);
    this.message = message;
  }

  /**
   * Overrides the message corresponding to error code with the specified message.
   */
  @Override
  public String getMessage() {
    return message;
  }
}
