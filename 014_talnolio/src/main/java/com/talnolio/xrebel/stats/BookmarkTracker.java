package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.UUID;

/**
 * Follows the I/O of requests and is told when the UI has shown a request (its id is the
 * bookmark of the "updates" route).
 */
public interface BookmarkTracker {

  /**
   * ReportingPlugin defaults this to IoStatsReporter unless another module binds it.
   */
  void onIoQuery(IOQuery query, CollectorContext ctx);

  void onRequestEnd(UUID requestId);
}
