/*
 * Supplies sun.misc.Unsafe by making its private no-argument constructor accessible and creating a
 * new instance on every call; any reflective failure is rethrown wrapped in IllegalStateException.
 */
package com.talnolio.xrebel.sdk.unsafe;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.lang.reflect.Constructor;

import sun.misc.Unsafe;

@Singleton
public class ReflectionUnsafeProvider implements UnsafeProvider {

  public static final ReflectionUnsafeProvider INSTANCE = new ReflectionUnsafeProvider();

  @Override
  public Unsafe getUnsafe() {
    try {
      Constructor<Unsafe> cost = Unsafe.class.getDeclaredConstructor();
      cost.setAccessible(true);
      return cost.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

}
