/*
 * Obtains Unsafe by calling its static factory directly, exposing one shared INSTANCE that is also
 * marked as a Guice singleton.
 */
package com.talnolio.xrebel.sdk.unsafe;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import sun.misc.Unsafe;

@Singleton
public class DirectUnsafeProvider implements UnsafeProvider {
  public static final DirectUnsafeProvider INSTANCE = new DirectUnsafeProvider();

  @Override
  @SuppressWarnings("restriction")
  public Unsafe getUnsafe() {
    return Unsafe.getUnsafe();
  }
}
