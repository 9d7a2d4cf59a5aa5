/*
 * Collects IO queries and folds repeated ones into one representative entry. Queries are grouped
 * first by hashCode, then by duration bucket within each group. The first query seen for a given
 * hash and bucket pair is stored and counted. Later queries for the same pair only add their
 * count, duration and rows to that stored query. getAll returns every stored representative, and
 * count returns how many there are.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.collections.IntKeyedMap;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOQueryCollector implements Collector {

  /**
   * A single static bucketer is shared by all collectors, so the bucket range map is built only
   * once.
   */
  private static final HistogramBuckets bucketer = new HistogramBuckets();

  private final Map<Integer, QueryGroup> queryGroups = new HashMap<Integer, QueryGroup>();

  private int queryCount = 0;

  public boolean addQuery(IOQuery query) {
    // Grouping uses the hash code alone, so queries with equal hash codes share a group.
    int key = query.hashCode();
    QueryGroup queryGroup = queryGroups.get(key);
    if (queryGroup == null) {
      queryGroup = new QueryGroup();
      queryGroups.put(key, queryGroup);
    }
    return queryGroup.addOrMerge(query);
  }

  @Override
  public Collection<IOQuery> getAll() {
    // Capacity is sized by group count, but each group can contribute one query per bucket.
    ArrayList<IOQuery> queries = new ArrayList<IOQuery>(queryGroups.size());
    for (QueryGroup queryGroup : queryGroups.values()) {
      queryGroup.appendTo(queries);
    }
    return queries;
  }

  @Override
  public int count() {
    // Counts only stored representatives; merged additions do not raise it.
    return queryCount;
  }

  @Override
  public boolean add(Object o) {
    // Any argument that is not an IOQuery fails here with ClassCastException.
    IOQuery ioQuery = (IOQuery) o;
    return addQuery(ioQuery);
  }

  private class QueryGroup {
    /**
     * Keyed by bucket index, so a group stores at most one query per bucket, at most 24 in all.
     */
    private final IntKeyedMap<IOQuery> queries = new IntKeyedMap<IOQuery>(8);

    /**
     * Tries to add the supplied entry to the query collector.
     *
     * If the collector already contains an entry of the same value and which falls under same
     * bucket, then the statistics of the current entry are merged into that, otherwise just adds
     * the entry.
     */
    public boolean addOrMerge(IOQuery query) {
      Integer bucket = bucketer.bucketOf(query);
      IOQuery instance = queries.get(bucket);
      if (instance == null) {
        queries.put(bucket, query);
        queryCount++;
        // The first query adds its own duration and rows into its own totals, so later merges
        // accumulate on top of them.
        query.totalDuration.addAndGet(query.duration);
        query.totalRows.addAndGet(query.numRowsProcessed);
        return true;
      } else {
        instance.totalCount.incrementAndGet();
        instance.totalDuration.addAndGet(query.duration);
        instance.totalRows.addAndGet(query.numRowsProcessed);
        // Returns false to signal that the query was merged, not stored.
        return false;
      }
    }

    public void appendTo(List<IOQuery> all) {
      for (IntKeyedMap.Entry entry : queries) {
        all.add((IOQuery) entry.value);
      }
    }
  }
}
