/*
 * Throws NullPointerException when a value, or any element of a varargs array, is null; an empty
 * array passes.
 */
package com.talnolio.xrebel;

public final class NullChecks {

  public static void requireNonNull(Object value) {
    if (value == null)
      throw new NullPointerException("Object is null");
  }

  public static void requireAllNonNull(Object... args) {
    if (args == null)
      throw new NullPointerException("Array is null");

    for (Object arg : args) {
      requireNonNull(arg);
    }
  }

}
