package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRex;

/**
 * Exception raised by XRebel
 */
public class XRebelException extends XRex {

  /**
   * Carries only a message; no cause is attached.
   */
  public XRebelException(String message) {
    super(message);
  }
}
