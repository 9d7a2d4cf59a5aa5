/*
 * Implemented by output streams that accept an InjectionManager for their output.
 */
package com.talnolio.xrebel.sdk.http;

public interface RebelOutputStream {
   public void __xr__setInjectionManager(InjectionManager injection);
}
