/*
 * Writer counterpart of RebelOutputStream, receiving an InjectionManager the same way.
 */
package com.talnolio.xrebel.sdk.http;

public interface RebelWriter {
  public void __xr__setInjectionManager(InjectionManager injection);
}
