/*
 * Marks a writer that accepts an injection manager for its output.
 */
package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.http.InjectionManager;

public interface RebelWriter {

  void __xr__setInjectionManager(InjectionManager injectionManager);

}
