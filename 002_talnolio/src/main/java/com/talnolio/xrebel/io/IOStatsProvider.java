/*
 * Collects I/O statistics from a context tree, then hands back the accumulated list through
 * getStats.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.List;

public interface IOStatsProvider {

  void collect(CollectorContext context);

  List<IOStats> getStats();

}
