/*
 * Subtype of XRebelException carrying an optional message but no cause.
 */
package com.talnolio.xrebel;

public class XRebelLoadException extends XRebelException {

  private static final long serialVersionUID = -2992117140836437589L;

  public XRebelLoadException() {
    super();
  }

  public XRebelLoadException(String message) {
    super(message);
  }

}
