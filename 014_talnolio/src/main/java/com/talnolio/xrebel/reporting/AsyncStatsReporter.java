/*
 * Counts recorded async contexts into the shared StatisticsCache, splitting them into capped and
 * uncapped totals by the connection info's capped flag.
 */
package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.Statistic.StatisticType.COUNT;

import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.stats.AsyncContextRecorder;

@Singleton
public class AsyncStatsReporter implements AsyncContextRecorder {

  /**
   * Only the two count statistics are incremented in this class; the click and menu statistics are
   * public so that other code can increment them against the same cache keys.
   */
  public static final Statistic asyncCount = new Statistic("async.count", COUNT);
  public static final Statistic asyncCapCount = new Statistic("async.cap.count", COUNT);
  public static final Statistic asyncClicked = new Statistic("async.clicked", COUNT);
  public static final Statistic asyncCapClicked = new Statistic("async.cap.clicked", COUNT);
  public static final Statistic asyncMenuExpanded = new Statistic("async.menu.expanded", COUNT);
  public static final Statistic asyncJoinLinkClicked = new Statistic("async.join.link.clicked", COUNT);
  private final StatisticsCache statistics;

  @Inject
  public AsyncStatsReporter(StatisticsCache statistics) {
    this.statistics = statistics;
  }

  @Override
  public void recordRequest(RequestContext ctx) {
    // The cast requires every context passed to this recorder to be an AsyncContext; any other
    // type throws ClassCastException.
    AsyncRequestData connectionInfo = ((AsyncContext) ctx).getConnectionInfo();
    statistics.increment(connectionInfo.capped ? asyncCapCount : asyncCount);
  }

}
