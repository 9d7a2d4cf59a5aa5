/*
 * Turns each finished Couchbase query into stats samples: recordQuery picks a stat name from the
 * query type, and sendStat wraps the duration in a one-count IOStatsBucket handed to the shared
 * StatsManager.
 */
package com.talnolio.xrebel.couchbase.stats;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.stats.IOStatsBucket;
import com.talnolio.xrebel.stats.StatsManager;

import java.util.Collections;

@Singleton
public class CouchbaseStatsReporting {

  private final StatsManager statsManager;

  @Inject
  CouchbaseStatsReporting(StatsManager statsManager) {
    this.statsManager = statsManager;
  }

  /**
   * Each call sends exactly one IO bucket; n1ql queries that carry an exception also add an
   * error-count sample of 1.
   */
  public void recordQuery(CouchbaseIOQuery ioQuery) {
    if (ioQuery.queryType == CouchbaseQueryType.n1ql) {
      sendStat("couchbase-n1ql", ioQuery.duration);

      if (ioQuery.exception != null) {
        statsManager.recordSample("couchbase-n1ql-error-count", 1L);
      }

    } else if (ioQuery.queryType == CouchbaseQueryType.mapreduce) {
      sendStat("couchbase-mapreduce", ioQuery.duration);
    } else if (ioQuery.queryType == CouchbaseQueryType.spatial) {
      sendStat("couchbase-spatial", ioQuery.duration);

    } else if(ioQuery.queryType == CouchbaseQueryType.get) {
        sendStat("couchbase-keyvalue-get", ioQuery.duration);
    } else if(ioQuery.queryType == CouchbaseQueryType.remove) {
      sendStat("couchbase-keyvalue-remove", ioQuery.duration);
    } else if(ioQuery.queryType == CouchbaseQueryType.fullTextSearch) {
      sendStat("couchbase-fulltextsearch", ioQuery.duration);

    } else {
      // Any other type, including a null queryType, is reported under the generic key-value name.
      sendStat("couchbase-keyvalue", ioQuery.duration);
    }
  }

  /**
   * Builds a fresh bucket per call, so each query reaches the StatsManager as its own
   * single-element list with count 1.
   */
  private void sendStat(String name, Long duration) {
    IOStatsBucket stat = new IOStatsBucket(name);
    stat.count = 1;
    stat.totalDuration = duration;
    statsManager.recordIOStats(Collections.singletonList(stat));
  }

}
