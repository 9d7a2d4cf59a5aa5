package com.talnolio.xrebel.traces;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Provides the filtered trace result of a request, or null if there is none.
 */
public interface TraceFilterFactory {
  /**
   * The returned result may be null.
   */
  public StackNodeResult create(RequestContext ctx);
}
