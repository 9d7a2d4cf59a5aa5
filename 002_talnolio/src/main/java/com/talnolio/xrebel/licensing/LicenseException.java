package com.talnolio.xrebel.licensing;

/**
 * Checked exception for license problems.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  private final ErrorCode code;

  public LicenseException(final ErrorCode code) {
    this(code, null);
  }

  /**
   * Construct an instance of this exception with the given error code.
   */
  public LicenseException(final ErrorCode code, final Exception exception) {
    super(exception);

    this.code = code;
  }

  /** The error code of this exception. */
  public ErrorCode getCode() {
    return code;
  }

  /** The default message corresponding to the error code. */
  @Override
  public String getMessage() {
    return code.message;
  }

  public enum ErrorCode {
    LICENSE_FILE_WRITE("Unable to save XRebel license to $USER_HOME/.xrebel/ directory"),
    INVALID_KEY_STRING("Activation key is invalid"),
    LICENSE_EXPIRED("Activation key is expired"),
    LICENSE_NOT_YET_ACTIVE("Activation key is not yet active"),
    TRIAL_EXPIRED("Your trial has expired. To extend your trial or buy a license, please contact sales@vendor.example"),
    EMAIL_REQUIRED("Email required"),
    URL_REQUIRED("Group URL required"),
    URL_INVALID("Invalid Group URL"),
    INVALID_FILE("The license file is invalid"),
    MANAGED_LICENSE("This license file is intended for use with the License Server")
    ;

    public final String message;

    ErrorCode(String message) {
      this.message = message;
    }
  }

}
