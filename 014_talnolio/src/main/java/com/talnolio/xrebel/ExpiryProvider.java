/*
 * Holds a read-only list of the names hashCode, equals and toString, along with a nested callback
 * for reporting errors from an ExpiryProvider.
 */
package com.talnolio.xrebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ExpiryProvider {
  List<String> objectMethodNames = Collections.unmodifiableList(Arrays.asList("hashCode", "equals", "toString"));
  public interface ErrorHandler {

    void onError(ExpiryProvider expiryProvider, Throwable e);
  }
}
