package com.talnolio.xrebel;

/**
 * Status codes a license server answers with, and the message shown for each.
 */
public enum ActivationResult {
  /**
   * Constant names are the status codes themselves; fromName matches them exactly and
   * case-sensitively.
   */
  SUCCESS("Success"),
  SEATS_EXHAUSTED("All seats of the license are in use"),
  OFFLINE_LEASES_FORBIDDEN("Offline leases are not allowed by the license server"),
  SIGNATURE_ERROR("The license server response has an invalid signature"),
  INVALID_CREDENTIALS("Invalid Team URL"),
  MISSING_CREDENTIALS("Team URL and email are required"),
  EMAIL_REQUIRED("Email required"),
  INVALID_SUBNET("The license server does not serve this network"),
  LEASE_EXPIRED("The lease has expired"),
  INVALID_EMAIL("Invalid email"),
  INVALID_EMAIL_DOMAIN("The email domain is not allowed by the license server"),
  REBEL_USER_BLOCKED("The user is blocked on the license server"),
  UNKNOWN("The license server refused the request");

  public final String msg;

  ActivationResult(String msg) {
    this.msg = msg;
  }

  /**
   * A null or unknown status code gives UNKNOWN.
   */
  public static ActivationResult fromName(String statusCode) {
    // A null code never equals a name, so it falls through to UNKNOWN.
    for (ActivationResult result : values()) {
      if (result.name().equals(statusCode)) {
        return result;
      }
    }
    return UNKNOWN;
  }

  /**
   * Never null, since every constant has a message.
   */
  public static String messageFor(String statusCode) {
    return fromName(statusCode).msg;
  }
}
