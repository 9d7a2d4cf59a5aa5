/*
 * Aggregates query counts and durations per I/O type, plus a total, across a tree of collector
 * contexts. collect walks started contexts, and recordQueries turns each batch of not-yet-counted
 * queries into a StatsGroup. getStats flattens all groups, passes them through the StatsManager
 * and keeps one entry per type.
 */
package com.talnolio.xrebel.io;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOStats;
import com.talnolio.xrebel.stats.IOStatsBuilder;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IOStatsCollector implements IOStatsProvider {

  private static final Logger log = LoggerFactory.getLogger("IO");

  /**
   * Holds one recordQueries batch: per-type builders keyed by type name, and the batch total.
   */
  public static final class StatsGroup {
    private final Map<String, IOStatsBuilder> statsByType;
    private final IOStatsBuilder total;

    public StatsGroup(Map<String, IOStatsBuilder> statsByType, IOStatsBuilder total) {
      this.statsByType = statsByType;
      this.total = total;
    }
  }

  private final List<StatsGroup> groups = new ArrayList<StatsGroup>(1);
  private final StatsManager statsManager;
  private IOManager ioManager;

  public IOStatsCollector(StatsManager statsManager, IOManager ioManager) {
    this.statsManager = statsManager;
    this.ioManager = ioManager;
  }

  /**
   * Children of an unstarted context are skipped too, because the return comes before the
   * recursion.
   */
  @Override
  public void collect(CollectorContext context) {
    if (!context.isStarted()) {
      return;
    }
    recordQueries(ioManager.getAllQueries(context));
    for (CollectorContext c : context.childContexts) {
      collect(c);
    }
  }

  public void recordQueries(Collection<IOQuery> queries) {
    IOStatsBuilder total = new IOStatsBuilder("total");
    Map<String, IOStatsBuilder> statsByType = new HashMap<String, IOStatsBuilder>();
    for (IOQuery query : queries) {
      if (query.includedInStats) {
        // Already included in stats
        continue;
      }
      // Marking the query means a later collect over the same context counts it only once.
      query.includedInStats = true;
      IOStatsBuilder statsForType = statsByType.get(query.type.name());
      if (statsForType == null) {
        statsForType = new IOStatsBuilder(query.type.name());
        statsByType.put(query.type.name(), statsForType);
      }

      statsForType.drivers.add(query.driverName);
      if (query.protocolObject != null) {
        statsForType.frameworks.add(query.protocolObject.dataAccessFramework);
      }

      // For example, two JDBC queries of duration 3 and 5 give the JDBC builder count 2 and
      // duration 8; the total matches unless other types add to it.
      statsForType.count++;
      statsForType.duration += query.duration;

      total.count++;
      total.duration += query.duration;
    }

    // A batch in which every query was already counted adds no empty group.
    if (total.count > 0) {
      groups.add(new StatsGroup(statsByType, total));
    }
  }

  @Override
  public List<IOStats> getStats() {
    long startTime = System.currentTimeMillis();
    List<IOStats> stats = new ArrayList<IOStats>();
    // Each group contributes its total first, then its per-type entries.
    for (StatsGroup group : groups) {
      stats.add(group.total);
      stats.addAll(group.statsByType.values());
    }

    stats = statsManager.flushStats(stats);
    // keep a single entry per type
    stats = mergeByType(stats);

    if (stats.size() > 0) {
      log.debug("Time spent on I/O stats: {}", System.currentTimeMillis() - startTime);
    }

    return stats;
  }

  private List<IOStats> mergeByType(List<IOStats> stats) {
    Map<String, IOStats> map = new LinkedHashMap<String, IOStats>();
    for (IOStats stat : stats) {
      // a later entry of the same type replaces the earlier one, keeping first-seen order
      map.put(stat.type, stat);
    }
    return new ArrayList<IOStats>(map.values());
  }

}
