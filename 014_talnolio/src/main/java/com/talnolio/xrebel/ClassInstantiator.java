/*
 * Creates an object through its class's no-argument constructor and turns every reflection failure
 * into an IllegalArgumentException that carries the cause.
 */
package com.talnolio.xrebel;

import java.lang.reflect.InvocationTargetException;

abstract class ClassInstantiator {

  /**
   * getDeclaredConstructor finds a no-arg constructor of any visibility, but newInstance on one
   * this caller cannot access throws IllegalAccessException, which is reported as needing a public
   * constructor.
   */
  public static <T> T createInstance(Class<T> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    } catch (SecurityException e) {
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    } catch (InvocationTargetException e) {
      // A RuntimeException thrown inside the constructor is rethrown unwrapped so callers see its
      // own type; checked exceptions and Errors from the constructor stay wrapped in
      // IllegalArgumentException.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new IllegalArgumentException("Can't create an instance of " + clazz + ", requires a public no-arg constructor: " + e, e);
    }
  }
}
