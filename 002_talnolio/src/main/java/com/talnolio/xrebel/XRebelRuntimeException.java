package com.talnolio.xrebel;

/**
 * Base class of the unchecked exceptions
 */
public abstract class XRebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 6068504731540082645L;

  public XRebelRuntimeException() {
    super();
  }

  public XRebelRuntimeException(String message) {
    super(message);
  }

  public XRebelRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
