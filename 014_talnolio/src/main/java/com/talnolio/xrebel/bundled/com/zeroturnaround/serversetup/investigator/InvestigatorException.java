/*
 * Unchecked exception a container detector throws when its criterion does not match;
 * ContainerIdentifier catches it and tries the next detector instead of failing.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

public class InvestigatorException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public InvestigatorException() {
    super();
  }

  public InvestigatorException(String message) {
    super(message);
  }

  public InvestigatorException(Throwable cause) {
    super(cause);
  }

  public InvestigatorException(String message, Throwable cause) {
    super(message, cause);
  }
}
