/*
 * Records per-query duration stats by Couchbase query type through StatsManager. reportQuery picks
 * a stat name from the query type and flushes one single-entry TypeStats for that query. n1ql
 * failures also add to a separate error counter.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.stats.TypeStats;

import java.util.Collections;

@Singleton
public class CouchbaseStatsReporting {

  private final StatsManager statsManager;

  @Inject
  CouchbaseStatsReporting(StatsManager statsManager) {
    this.statsManager = statsManager;
  }

  public void reportQuery(CouchbaseIOQuery query) {
    // Only n1ql queries count errors; failures of other types are recorded as plain timings.
    if (query.queryType == CouchbaseQueryType.n1ql) {
      recordStat("couchbase-n1ql", query.duration);
      if (query.exception != null) {
        statsManager.recordStat("couchbase-n1ql-error-count", 1L);
      }
    } else if (query.queryType == CouchbaseQueryType.mapreduce) {
      recordStat("couchbase-mapreduce", query.duration);
    } else if (query.queryType == CouchbaseQueryType.spatial) {
      recordStat("couchbase-spatial", query.duration);
    } else if (query.queryType == CouchbaseQueryType.get) {
      recordStat("couchbase-keyvalue-get", query.duration);
    } else if (query.queryType == CouchbaseQueryType.remove) {
      recordStat("couchbase-keyvalue-remove", query.duration);
    } else if (query.queryType == CouchbaseQueryType.fullTextSearch) {
      recordStat("couchbase-fulltextsearch", query.duration);
    } else {
      // Any query type not matched above is recorded under couchbase-keyvalue.
      recordStat("couchbase-keyvalue", query.duration);
    }
  }

  private void recordStat(String type, Long duration) {
    // Each query is flushed at once as its own entry with count 1, and nothing is accumulated
    // here.
    TypeStats stats = new TypeStats(type);
    stats.count = 1;
    stats.totalDuration = duration;
    statsManager.flushStats(Collections.singletonList(stats));
  }
}
