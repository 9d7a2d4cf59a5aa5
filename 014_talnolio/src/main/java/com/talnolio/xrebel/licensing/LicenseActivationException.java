package com.talnolio.xrebel.licensing;

/**
 * An activation that failed: either with an error code, whose message is the code's, or with the
 * message the license server gave.
 */
public class LicenseActivationException extends LicenseException {

  private static final long serialVersionUID = 1L;

  private final String message;

  public LicenseActivationException(ErrorCode code) {
    this(code, null);
  }

  public LicenseActivationException(ErrorCode code, Exception cause) {
    super(code, cause);
    // With no message of its own, getMessage falls back to the one the code gives.
    this.message = null;
  }

  public LicenseActivationException(String message) {
    this(message, null);
  }

  public LicenseActivationException(String message, ErrorCode code) {
    super(code);
    // This message takes precedence over the code's in getMessage; code is null when the
    // String-only constructor is used.
    this.message = message;
  }

  public ErrorCode getErrorCode() {
    return getCode();
  }

  @Override
  public String getMessage() {
    return message != null ? message : super.getMessage();
  }
}
