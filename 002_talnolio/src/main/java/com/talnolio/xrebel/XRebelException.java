/*
 * General-purpose exception in the XRebelRuntimeException hierarchy, with constructors for no
 * message, a message, or a message and cause.
 */
package com.talnolio.xrebel;

/**
 * A generic unchecked exception
 */
public class XRebelException extends XRebelRuntimeException {

  private static final long serialVersionUID = -7340887194747025444L;

  public XRebelException() {
    super();
  }

  public XRebelException(String message) {
    super(message);
  }

  public XRebelException(String message, Throwable cause) {
    super(message, cause);
  }

}
