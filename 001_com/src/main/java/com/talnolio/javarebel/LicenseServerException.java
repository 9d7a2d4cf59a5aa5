package com.talnolio.javarebel;

/** The licence server refused a request, or could not be reached. */
public class LicenseServerException extends Exception {

  private static final long serialVersionUID = 1L;

  private final String statusCode;

  public LicenseServerException(String statusCode, String statusMessage) {
    // Either part may be null, and then reads as "null" in the message.
    super("License server responded with a non-success: " + statusCode + " " + statusMessage);
    this.statusCode = statusCode;
  }

  public String getStatusCode() {
    return statusCode;
  }
}
