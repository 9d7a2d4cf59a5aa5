package com.talnolio.jrebel.remoting;

/**
 * A failed transaction with a remote server. Codes starting with ERR_ other than the skip come
 * from the server's answer (its "error" value); the others are found on this side.
 */
public class RemotingException extends Exception {

  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    /** The server could not be reached. */
    CONNECTION_FAILURE("Could not connect to the remote server"),
    /** Not sent because an earlier transaction on the same server failed to connect. */
    ERR_SKIPPING_TRANSACTION("Skipped because of earlier connection errors"),
    ERR_DUPLICATE_DEPLOYMENT_ID("Another project already uses this deployment id on the server"),
    ERR_MODULE_NOT_FOUND("No application with this module id is running on the server"),
    ERR_UNSUPPORTED_PROTOCOL("The remote server does not understand this client; upgrade it"),
    ERR_AUTHENTICATION("The remote server refused the authentication"),
    ERR_SERVER("The remote server failed to process the request"),
    ERR_IO("Reading the project files failed");

    private final String description;

    ErrorCode(String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }

    public boolean isMissingModuleError() {
      return this == ERR_MODULE_NOT_FOUND;
    }

    /** The code for a server's "error" value; unknown values give ERR_SERVER. */
    public static ErrorCode fromServerValue(String value) {
      if (value != null) {
        for (ErrorCode code : values()) {
          // Names are matched exactly and only among the server-side codes. A server's value can
          // never yield CONNECTION_FAILURE, the skip or ERR_IO. Null or unknown values give
          // ERR_SERVER.
          if (code.name().equals(value) && code.name().startsWith("ERR_") && code != ERR_SKIPPING_TRANSACTION && code != ERR_IO) {
            return code;
          }
        }
      }
      return ERR_SERVER;
    }
  }

  private final ErrorCode errorCode;

  public RemotingException(ErrorCode errorCode) {
    super(errorCode.getDescription());
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, String detail) {
    // With detail "bad token" and ERR_AUTHENTICATION: "The remote server refused the
    // authentication: bad token". A null detail gives the description alone.
    super(detail == null ? errorCode.getDescription() : errorCode.getDescription() + ": " + detail);
    this.errorCode = errorCode;
  }

  public RemotingException(ErrorCode errorCode, Throwable cause) {
    // Appends the cause's toString, for example "Could not connect to the remote server:
    // java.net.ConnectException: ...".
    super(errorCode.getDescription() + ": " + cause, cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  /** The server is older than this client. */
  public boolean shouldShowUpgradeWarning() {
    return errorCode == ErrorCode.ERR_UNSUPPORTED_PROTOCOL;
  }

  @Override
  public String toString() {
    // The message alone, without the class name, so it can be shown to the user as it is.
    return getMessage();
  }
}
