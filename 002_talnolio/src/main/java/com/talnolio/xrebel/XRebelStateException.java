/*
 * Subtype of XRebelException with an optional message and no cause.
 */
package com.talnolio.xrebel;

public class XRebelStateException extends XRebelException {

  private static final long serialVersionUID = -3407074605642512057L;

  public XRebelStateException() {
    super();
  }

  public XRebelStateException(String message) {
    super(message);
  }
}
