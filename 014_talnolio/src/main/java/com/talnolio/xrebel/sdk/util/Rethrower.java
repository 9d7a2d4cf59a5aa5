/*
 * Throws any throwable, checked or not, without declaring it, first unwrapping
 * InvocationTargetException to its target.
 */
package com.talnolio.xrebel.sdk.util;

import java.lang.reflect.InvocationTargetException;

public class Rethrower {

  public static RuntimeException rethrow(Throwable throwable) {
    if(throwable instanceof InvocationTargetException) {
      rethrow(((InvocationTargetException)throwable).getTargetException());
    }

    // The cast to T is erased at runtime, so checked exceptions pass unchanged; the
    // RuntimeException return type lets a caller write throw rethrow(e).
    throwException(throwable, RuntimeException.class);

    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwException(Throwable throwable, Class<T> type) throws T {
    throw (T)throwable;
  }
}
