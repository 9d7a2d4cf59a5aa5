package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Sees each request context the UI fetches (through the "updates" route), before it is turned
 * into a wire.
 */
public interface ContextRecorder {

  /**
   * ReportingPlugin defaults this to RequestStatsReporter unless another module binds it.
   */
  void onRequest(RequestContext ctx);
}
