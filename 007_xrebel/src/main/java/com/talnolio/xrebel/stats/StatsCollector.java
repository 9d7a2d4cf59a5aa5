/*
 * Contract for gathering per-request stats from a collector context and returning them as IOStats.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.List;

public interface StatsCollector {

  void collect(CollectorContext context);

  List<IOStats> getStats();
}
