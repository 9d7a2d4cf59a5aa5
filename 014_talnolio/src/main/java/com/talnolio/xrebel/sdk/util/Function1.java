/*
 * One-argument function from A to R, used by Maybe.map to transform a present value.
 */
package com.talnolio.xrebel.sdk.util;

public interface Function1<A, R> {
  R apply(A arg);
}
