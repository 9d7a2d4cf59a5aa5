/*
 * Sink that accepts I/O queries and exposes a stack provider and an activity flag.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.stacktrace.StackProvider;

public interface IOCollector {
  public void add(IOQuery query);

  public StackProvider stackProvider();

  public boolean isActive();
}
