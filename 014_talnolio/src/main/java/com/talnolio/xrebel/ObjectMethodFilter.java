/*
 * Declares the names of the three Object methods to ignore, plus a callback for reporting a
 * filter's errors.
 */
package com.talnolio.xrebel;

import java.util.Arrays;
import java.util.Collection;

public interface ObjectMethodFilter {
  /**
   * Arrays.asList gives a fixed-size list, so adding or removing names throws.
   */
  public static final Collection IGNORED_METHOD_NAMES = Arrays.asList(new String[] { "hashCode", "equals", "toString" });

  public static interface ErrorCallback {
    void onError(ObjectMethodFilter filter, Throwable throwable);
  }
}
