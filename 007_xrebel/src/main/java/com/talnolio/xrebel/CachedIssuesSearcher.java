/*
 * Runs memory-issue detection and keeps the result for a configured number of seconds. Repeated
 * calls to search within that window return the stored issues and a cached form of the stats
 * instead of collecting again. A search times the collector, counts the inspected roots, converts
 * the collected issues to transport data, and then stores both with a new expiry time. All state
 * lives in this singleton, and search is synchronized, so concurrent callers never run two
 * collections at once.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.memory.roots.sdk.RootInstances;
import com.talnolio.xrebel.memory.web.sdk.IssuesSearchedResponse;
import com.talnolio.xrebel.memory.web.sdk.IssuesSearchedStatsData;
import com.talnolio.xrebel.memory.web.sdk.MemoryIssueData;

import java.util.Collections;
import java.util.List;

/**
 * Caches results of issue detection every {@link RebelConfiguration#cacheDurationSeconds} seconds
 */
@Singleton
public class CachedIssuesSearcher {

  private final MemoryIssueDataBuilder issueDataBuilder;
  private final MemoryIssueCollector issueCollector;
  private final RootInstances rootInstances;

  private final long cacheDurationMillis;
  private long cacheExpiresAt;
  private List<MemoryIssueData> cachedIssues;
  private IssuesSearchedStatsData cachedStats;

  @Inject
  public CachedIssuesSearcher(MemoryIssueCollector issueCollector,
                              MemoryIssueDataBuilder issueDataBuilder,
                              RebelConfiguration configuration,
                              RootInstances rootInstances) {
    this.issueCollector = issueCollector;
    this.issueDataBuilder = issueDataBuilder;
    this.rootInstances = rootInstances;
    this.cacheDurationMillis = configuration.cacheDurationSeconds * 1000;

    // An expiry of -1 is below any current clock value, so the first search always collects.
    cacheExpiresAt = -1;
    cachedIssues = Collections.emptyList();
    cachedStats = new IssuesSearchedStatsData();
  }

  /**
   * Example with cacheDurationSeconds 30: a collection at 1000 ms sets the expiry to 31000, calls
   * up to and including 31000 get the cached response, and the first call after that collects
   * again.
   */
  public synchronized IssuesSearchedResponse search() {
    if (!isCacheExpired()) {
      return cachedResponse();
    }
    long freeMemoryBefore = Runtime.getRuntime().totalMemory();
    long startTime = System.currentTimeMillis();
    List<MemoryIssue> collectedIssues = issueCollector.collect();
    long searchDuration = System.currentTimeMillis() - startTime;
    long inspectedRoots = rootInstances.size();
    List<MemoryIssueData> issues = issueDataBuilder.buildIssues(collectedIssues);
    IssuesSearchedStatsData stats = new IssuesSearchedStatsData(searchDuration, inspectedRoots, freeMemoryBefore);
    updateCache(issues, stats);
    return new IssuesSearchedResponse(issues, stats);
  }

  private boolean isCacheExpired() {
    return cacheExpiresAt < System.currentTimeMillis();
  }

  private void updateCache(List<MemoryIssueData> issues, IssuesSearchedStatsData stats) {
    cacheExpiresAt = System.currentTimeMillis() + cacheDurationMillis;
    cachedIssues = issues;
    cachedStats = stats.makeCachedVersion();
  }

  private IssuesSearchedResponse cachedResponse() {
    return new IssuesSearchedResponse(cachedIssues, cachedStats);
  }
}
