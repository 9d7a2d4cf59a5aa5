package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Records an async context into the usage statistics.
 */
public interface AsyncContextRecorder {

  void recordRequest(RequestContext ctx);
}
