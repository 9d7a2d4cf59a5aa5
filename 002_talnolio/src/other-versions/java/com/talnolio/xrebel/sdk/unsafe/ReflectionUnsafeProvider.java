/*
 * Builds a new Unsafe on every call by invoking its private no-argument constructor through
 * reflection.
 */
package com.talnolio.xrebel.sdk.unsafe;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;

import java.lang.reflect.Constructor;

import sun.misc.Unsafe;

@Singleton
public class ReflectionUnsafeProvider implements UnsafeProvider {
  public static final ReflectionUnsafeProvider INSTANCE = new ReflectionUnsafeProvider();

  @Override
  @SuppressWarnings("restriction")
  public Unsafe getUnsafe() {
    try {
      Constructor<?> ctor = Unsafe.class.getDeclaredConstructor();
      ctor.setAccessible(true);
      return (Unsafe) ctor.newInstance();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
