package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Gathers statistics over the request contexts the UI fetches, then writes them out once.
 */
public interface RequestCollector {

  void collectRequest(RequestContext ctx);

  /**
   * Writes out what was gathered; every collectRequest call should come before it.
   */
  void flush();
}
