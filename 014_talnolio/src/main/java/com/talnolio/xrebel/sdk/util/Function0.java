/*
 * Zero-argument function returning an R, used by Maybe for lazily built fallbacks.
 */
package com.talnolio.xrebel.sdk.util;

public interface Function0<R> {
  R apply();
}
