/*
 * Supplies sun.misc.Unsafe through its own static factory; INSTANCE gives a shared provider for
 * use outside injection.
 */
package com.talnolio.xrebel.sdk.unsafe;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import sun.misc.Unsafe;

@Singleton
public class DirectUnsafeProvider implements UnsafeProvider {

  public static final DirectUnsafeProvider INSTANCE = new DirectUnsafeProvider();

  @Override
  public Unsafe getUnsafe() {
    return Unsafe.getUnsafe();
  }
}
