/*
 * XRex subclass that only carries a message string.
 */
package com.talnolio.xrebel.sdk;

public class XrRoutingException extends XRex {

  public XrRoutingException(String msg) {
    super(msg);
  }

}
