/*
 * Carries the status code and message of a non-success license server response, and picks the text
 * to show the user.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

public class LicenseServerException extends Exception {
  private static final long serialVersionUID = 1L;
  
  public final String statusCode;
  public final String statusMessage;
  
  public LicenseServerException(String statusCode, String statusMessage) {
    super("License server responded with a non-success: " 
      + statusCode + " " + statusMessage);
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
  }
  
  /**
   * INVALID_EMAIL_DOMAIN always shows its fixed message. Otherwise the server's message is used,
   * unless it is null or empty, in which case ActivationResult.messageFor(statusCode) supplies
   * one.
   */
  public String getDisplayMessage() {
    if(ActivationResult.INVALID_EMAIL_DOMAIN.name().equals(statusCode)) {
      return ActivationResult.INVALID_EMAIL_DOMAIN.msg;
    } else {
      return StringUtils.defaultIfEmpty(statusMessage, ActivationResult.messageFor(statusCode)); 
    }
  }
  
}
