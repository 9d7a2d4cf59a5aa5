package com.talnolio.xrebel.licensing;

public class LicensingException extends Exception {

  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    LICENSE_FILE_WRITE("Unable to save XRebel license to $USER_HOME/.xrebel/ directory"),
    INVALID_KEY_STRING("Activation key is invalid"),
    LICENSE_EXPIRED("Activation key is expired"),
    LICENSE_NOT_YET_ACTIVE("Activation key is not yet active"),
    TRIAL_EXPIRED("Your trial has expired. To extend your trial or buy a license, please contact support@vendor.example"),
    EMAIL_REQUIRED("Email required"),
    URL_REQUIRED("Team URL required"),
    URL_INVALID("Invalid Team URL"),
    INVALID_FILE("The license file is invalid"),
    MANAGED_LICENSE("This license file is intended for use with the License Server");

    public final String message;

    private ErrorCode(String message) {
      this.message = message;
    }
  }

  private final ErrorCode code;

  public LicensingException(ErrorCode code) {
    this(code, null);
  }

  public LicensingException(ErrorCode code, Exception cause) {
    super(cause);
    this.code = code;
  }

  public ErrorCode getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return code.message;
  }
}
