/*
 * Aggregates IOQuery records by grouping them first on the query's hash code and then on a
 * duration bucket. Each pair keeps one representative query whose totals absorb later matches.
 * QueryDurationBucketer converts the duration from nanoseconds to milliseconds and maps it onto
 * power-of-two ranges. size counts only the queries stored as new representatives.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.collections.BoundedCache;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryStatsCollector implements Collector {

  private static final QueryDurationBucketer BUCKETER = new QueryDurationBucketer();

  private final Map<Integer, QueryBucket> statsByHash;
  private int size;

  public QueryStatsCollector() {
    this.statsByHash = new HashMap<Integer, QueryBucket>();
    this.size = 0;
  }

  public boolean record(IOQuery q) {
    // Queries with equal hash codes share one QueryBucket, so their durations are grouped
    // together.
    int hashCode = q.hashCode();
    QueryBucket bucket = statsByHash.get(hashCode);
    if (bucket == null) {
      bucket = new QueryBucket();
      this.statsByHash.put(hashCode, bucket);
    }

    return bucket.record(q);
  }

  @Override
  public Collection<IOQuery> getAll() {
    final List<IOQuery> result = new ArrayList<IOQuery>(this.statsByHash.size());
    for (QueryBucket bucket : this.statsByHash.values()) {
      bucket.collectInto(result);
    }
    return result;
  }

  @Override
  public int count() {
    return this.size;
  }

  @Override
  public boolean add(Object q) {
    return record((IOQuery) q);
  }

  private class QueryBucket {
    /**
     * Keyed by duration bucket index and backed by a BoundedCache created with limit 8.
     */
    private final BoundedCache<IOQuery> entries = new BoundedCache<IOQuery>(8);

    /**
     * Records the query under its duration bucket. If the bucket already holds a query,
     * the stored query's count, duration and row totals are updated instead.
     *
     * @param ioq the query to record
     * @return true if the query was stored as a new entry, false otherwise
     */
    public boolean record(IOQuery ioq) {
      // Example: a 5 ms query falls in the range (4, 8] and gets index 2. Durations up to 2 ms get
      // index 0, and durations above 2^23 ms get index 23.
      Integer bucketKey = BUCKETER.bucketOf(ioq);

      IOQuery stored = entries.get(bucketKey);
      if (stored == null) {
        entries.put(bucketKey, ioq);
        // size only grows here and is never reduced in this class, so it counts representatives
        // stored, not queries recorded.
        size++;

        // The first query in a bucket starts its own totals from its duration and rows. Later
        // queries in the same bucket add to those totals and raise its totalCount.
        ioq.totalDuration.addAndGet(ioq.duration);
        ioq.totalRows.addAndGet(ioq.numRowsProcessed);
        return true;
      } else {
        stored.totalCount.incrementAndGet();
        stored.totalDuration.addAndGet(ioq.duration);
        stored.totalRows.addAndGet(ioq.numRowsProcessed);

        return false;
      }
    }

    public void collectInto(List<IOQuery> result) {
      for (Iterator<BoundedCache.CacheEntry> it = entries.iterator(); it.hasNext();) {
        BoundedCache.CacheEntry entry = it.next();
        result.add(queryOf(entry));
      }
    }

    private IOQuery queryOf(BoundedCache.CacheEntry entry) {
      return (IOQuery) entry.value;
    }
  }
}
