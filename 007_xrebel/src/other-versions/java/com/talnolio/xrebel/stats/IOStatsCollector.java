package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects IO stats (metrics on statements' durations per query type) for a given request.
 */
public class IOStatsCollector implements StatsCollector {

  private static final Logger logger = LoggerFactory.getLogger("IO");

  /**
   * Per-type stats from one recordQueries call, plus their "total" row.
   */
  public static final class Batch {
    private final Map<String,TypeStats> entries;
    private final TypeStats total;
    public Batch(Map<String, TypeStats> entries, TypeStats total) {
      this.entries = entries;
      this.total = total;
    }
  }

  private final List<Batch> batches = new ArrayList<Batch>(1);

  private final StatsManager statsManager;
  private IOManager ioManager;

  public IOStatsCollector(StatsManager stats, IOManager io) {
    this.statsManager = stats;
    this.ioManager = io;
  }

  /**
   * Records the IO queries of the given context and of its child contexts, if the context has started.
   *
   * @param context the context whose queries are recorded
   */
  @Override
  public void collect(CollectorContext context) {
    CollectorContext c = context;
    if (!c.isStarted()) {
      return;
    }
    recordQueries(this.ioManager.getQueries(c));

    // make sure collectors from nested requests are also recorded
    for (CollectorContext child : c.childContexts) {
      // Recurses through the whole tree of child contexts, but skips any context that has not
      // started, and with it that context's children.
      collect(child);
    }
  }

  /**
   * Groups the queries not yet included in stats by type and adds them, along with their total, as a batch.
   */
  public void recordQueries(Collection<IOQuery> queries) {
    TypeStats total = new TypeStats("total");
    Map<String, TypeStats> collectedTypeStats = new HashMap<String, TypeStats>();

    for (IOQuery q : queries) {
      // Marking the query means a later collect on the same context will not count it twice.
      if (!q.includedInStats) {
        q.includedInStats = true;
        TypeStats clientStats = collectedTypeStats.get(q.type.name());
        if (clientStats == null) {
          clientStats = new TypeStats(q.type.name());
          collectedTypeStats.put(q.type.name(), clientStats);
        }
        clientStats.drivers.add(q.driverName);
        if(q.protocolObject != null) {
          clientStats.frameworks.add(q.protocolObject.dataAccessFramework);
        }
        clientStats.count++;
        clientStats.totalDuration += q.duration;

        total.count++;
        total.totalDuration += q.duration;
      }
    }
    // A call where every query was already counted adds no batch.
    if (total.count > 0) {
      batches.add(new Batch(collectedTypeStats, total));
    }
  }

  @Override
  public List<IOStats> getStats() {
    long t = System.currentTimeMillis();
    // Each batch is flushed as its total first, then its types, so every batch adds its counts to
    // the persisted history.
    List<TypeStats> toFlush = new ArrayList<TypeStats>();
    for (Batch b: batches) {
      toFlush.add(b.total);
      toFlush.addAll(b.entries.values());
    }
    List<IOStats> stats = mergeByType(statsManager.flushStats(toFlush));
    if (stats.size() > 0) {
      logger.debug("Time spent on I/O stats: {}", System.currentTimeMillis() - t);
    }
    return stats;
  }

  private List<IOStats> mergeByType(List<IOStats> stats) {
    LinkedHashMap<String, IOStats> merged = new LinkedHashMap<String, IOStats>();
    for (IOStats s: stats) {
      // When several batches carry the same type, the last one wins, while the first one's
      // position in the order is kept.
      merged.put(s.type, s);
    }
    return new ArrayList(merged.values());
  }
}
