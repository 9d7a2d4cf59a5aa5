/*
 * Contract for collecting per-request data, then pushing accumulated results with flush.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface StatsCollector {

  public void collectRequest(RequestContext ctx);
  public void flush();

}
