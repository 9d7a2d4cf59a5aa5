/*
 * Supplies a sun.misc.Unsafe instance; implementations decide how to obtain it.
 */
package com.talnolio.xrebel.sdk.unsafe;

import sun.misc.Unsafe;

public interface UnsafeProvider {
  public Unsafe getUnsafe();
}
