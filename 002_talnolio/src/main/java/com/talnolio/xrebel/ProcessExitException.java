/*
 * Unchecked exception that carries the ProcessResult of a failed command, so that handlers can
 * branch on its exit code.
 */
package com.talnolio.xrebel;

public class ProcessExitException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final ProcessResult result;

  public ProcessExitException(String message, ProcessResult result) {
    super(message);
    this.result = result;
  }

  public int getExitCode() {
    return result.getExitValue();
  }
}
