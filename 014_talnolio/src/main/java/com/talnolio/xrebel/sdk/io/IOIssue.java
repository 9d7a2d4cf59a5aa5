/*
 * Unchecked exception that carries only a message string.
 */
package com.talnolio.xrebel.sdk.io;

public class IOIssue extends RuntimeException {
  public IOIssue(String message) {
    super(message);
  }
}
