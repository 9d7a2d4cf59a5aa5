package com.talnolio.xrebel.sdk.collectors;

/**
 * xrebel component that allows to filter out {@link RequestContext} instances before they are started.
 */
public interface RequestContextFilter {
  /**
   * Returning false keeps the context from starting.
   */
  public boolean shouldStartContext(RequestContext ctx);
}
