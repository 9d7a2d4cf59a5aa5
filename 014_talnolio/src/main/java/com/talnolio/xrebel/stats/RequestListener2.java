package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.List;

/**
 * Gets every batch of request contexts that the "updates" route polled.
 */
public interface RequestListener2 {

  /**
   * ReportingPlugin defaults this to CompletableFutureStatsReporter unless another module binds
   * it.
   */
  void report(List<RequestContext> requests);
}
