/*
 * Checked exception for malformed SMAP lines, optionally carrying a cause such as a failed number
 * parse.
 */
package com.talnolio.xrebel;

public class SmapParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public SmapParseException(String message) {
    super(message);
  }

  public SmapParseException(String message, Throwable cause) {
    super(message, cause);
  }

}
