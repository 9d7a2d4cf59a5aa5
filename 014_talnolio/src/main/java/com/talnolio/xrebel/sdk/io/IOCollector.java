/*
 * Sink receiving IO queries, exposing a stack provider and an active flag.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.traces.sdk.StackProvider;

public interface IOCollector {
  void add(IOQuery ioQuery);
  StackProvider stackProvider();
  boolean isActive();
}
