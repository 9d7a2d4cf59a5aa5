/*
 * Aggregates IO query statistics per request and hands them to StatsManager in batches.
 * collectRequest groups the not-yet-counted queries of a started request into per-type buckets
 * plus a total bucket and queues them. flush drains the queue in one recordIOStats call, so
 * persisted metrics take one sample per request and type, not per query.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.LibraryDetector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOStatsCollector implements RequestCollector {
  private static final Logger logger = LoggerFactory.getLogger("IO");

  public final static class PendingIOStats {
    private final Map<String, IOStatsBucket> byType;
    private final IOStatsBucket total;

    PendingIOStats(Map<String, IOStatsBucket> byType, IOStatsBucket total) {
      this.byType = byType;
      this.total = total;
    }
  }
  /**
   * Holds one entry per request that had at least one new query, until the next flush.
   */
  private final List<PendingIOStats> pending = new ArrayList<PendingIOStats>(1);
  private final StatsManager statsManager;

  public IOStatsCollector(StatsManager statsManager) {
    this.statsManager = statsManager;
  }

  @Override
  public void collectRequest(RequestContext ctx) {
    if (!ctx.isStarted()) return;

    aggregate(ctx.getElements(IOQuery.class));
  }

  private void aggregate(
      Collection<IOQuery> queries) {

    IOStatsBucket overallStats = new IOStatsBucket("total");
    Map<String, IOStatsBucket> statsByType = new HashMap<String, IOStatsBucket>();
    for (IOQuery query: queries) {
      // The flag marks a query as counted, so collecting the same context again adds nothing
      // twice.
      if (query.includedInStats) continue;

      query.includedInStats = true;

      IOStatsBucket stats = statsByType.get(query.type.name());
      if (stats == null) {
        stats = new IOStatsBucket(query.type.name());
        statsByType.put(query.type.name(), stats);
      }

      stats.drivers.add(query.driverName);
      stats.frameworks.add(LibraryDetector.detect(query));
      stats.count += 1;
      // Example: three queries of one type lasting 10, 20 and 30 give that bucket count 3 and
      // totalDuration 60, and the total bucket the same if no other types ran.
      stats.totalDuration += query.duration;

      overallStats.count += 1;
      overallStats.totalDuration += query.duration;
    }

    // A request with no new queries queues nothing.
    if (overallStats.count > 0) {
      pending.add(new PendingIOStats(statsByType, overallStats));
    }
  }

  @Override
  public void flush() {
    final long started = System.currentTimeMillis();

    List<IOStatsBucket> stats = new ArrayList<IOStatsBucket>();
    // The total bucket precedes the per-type buckets. pending is cleared once its entries are
    // copied, so each flush records only entries added since the last one.
    for (PendingIOStats ios : pending) {
      stats.add(ios.total);
      stats.addAll(ios.byType.values());
    }
    pending.clear();
    statsManager.recordIOStats(stats);

    logger.debug("Time spent on I/O stats: {}", (System.currentTimeMillis()-started));
  }
}
