/*
 * Abstract base of the XRebel exceptions, passing message and cause straight to the XRex
 * constructors.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRex;

/**
 * Base class of the unchecked exceptions
 */
public abstract class XRebelRuntimeException extends XRex {

  private static final long serialVersionUID = 6068504731540082645L;

  public XRebelRuntimeException() {
    // The cast picks the String constructor, giving a null message.
    super((String) null);
  }

  public XRebelRuntimeException(String message) {
    super(message);
  }

  public XRebelRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
