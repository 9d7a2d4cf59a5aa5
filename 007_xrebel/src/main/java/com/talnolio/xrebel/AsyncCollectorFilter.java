package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;

/**
 * Decides whether an asynchronous collector context is accepted.
 */
public interface AsyncCollectorFilter {
  /**
   * Returns true if the given context should be accepted.
   */
  public boolean accepts(AsyncCollectorContext actx);
}
