/*
 * Tracks I/O query statistics against user thresholds. Each onIoQuery counts the query globally
 * and against its context, and records the query's duration. onRequestEnd removes that context's
 * running count and folds it into the per-request maximum and the exceeded counter. The
 * per-context counts therefore accumulate between the first query of a context and the end of its
 * request.
 */
package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.Statistic.StatisticType.COUNT;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.MAX;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.THRESHOLD;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.ConfigContributor;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.stats.BookmarkTracker;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

@Singleton
public class IoStatsReporter implements ConfigContributor, BookmarkTracker {

  static final Statistic ioCount = new Statistic("io.count", COUNT);
  static final Statistic unidentifiedIoCount = new Statistic("unidentified-io.count", COUNT);
  static final Statistic maxRequestIoCount = new Statistic("request-io-count.max", MAX);
  static final Statistic requestIoCountExceeded = new Statistic("request-io-count-exceeded.count", COUNT);
  static final Statistic maxRequestIoDuration = new Statistic("request-io-duration.max", MAX);
  static final Statistic requestIoDurationExceeded = new Statistic("request-io-duration-exceeded.count", COUNT);
  static final Statistic ioCountThreshold = new Statistic("io-count-threshold.value", THRESHOLD);
  static final Statistic ioDurationThreshold = new Statistic("io-duration-threshold.value", THRESHOLD);
  /**
   * Static, so shared across instances; an entry lives from a context's first counted query until
   * onRequestEnd removes it.
   */
  private static final ConcurrentMap<UUID, AtomicInteger> requestIoCounts = new ConcurrentHashMap<UUID, AtomicInteger>();

  private final StatisticsCache statistics;
  private final UserSettings settings;
  private long ioCountThresholdValue;
  private long ioDurationThresholdValue;

  @Inject
  public IoStatsReporter(StatisticsCache statistics, UserSettings settings) {
    this.statistics = statistics;
    this.settings = settings;
    loadThresholds();
  }

  @Override
  public void onIoQuery(IOQuery query, CollectorContext ctx) {
    recordIoContext(ctx);
    // The duration checks apply to each single query, not to the request total.
    recordIoDuration(nanosToMillis(query.duration));
  }

  @Override
  public void onRequestEnd(UUID requestId) {
    AtomicInteger ioCount = requestIoCounts.remove(requestId);
    if (ioCount == null) {
      return;
    }

    int ioForRequest = ioCount.get();
    statistics.setMax(maxRequestIoCount, ioForRequest);
    // The comparison is inclusive: with a threshold of 10, a request with exactly 10 queries
    // counts as exceeded.
    if (ioForRequest >= ioCountThresholdValue) {
      statistics.increment(requestIoCountExceeded);
    }
  }

  private void recordIoContext(CollectorContext ctx) {
    // OTHER contexts are counted only as unidentified and never enter the per-request map.
    if (ctx.contextType == ContextType.OTHER) {
      statistics.increment(unidentifiedIoCount);
    } else {
      statistics.increment(ioCount);
      countIoForRequest(ctx.contextId);
    }
  }

  private void recordIoDuration(long duration) {
    statistics.setMax(maxRequestIoDuration, duration);
    if (duration >= ioDurationThresholdValue) {
      statistics.increment(requestIoDurationExceeded);
    }
  }

  private void countIoForRequest(UUID ctxId) {
    // putIfAbsent starts a new context at 1, and only an existing counter is incremented, so two
    // threads recording the first query together still lose no count.
    AtomicInteger oldValue = requestIoCounts.putIfAbsent(ctxId, new AtomicInteger(1));
    if (oldValue != null) {
      oldValue.incrementAndGet();
    }
  }

  private long nanosToMillis(long nanos) {
    // Integer division truncates: 2,500,000 ns becomes 2 ms.
    return nanos / 1000000;
  }

  @Override
  public final void loadThresholds() {
    ioCountThresholdValue = settings.getThreshold("sqlQueriesCount");
    ioDurationThresholdValue = settings.getThreshold("sqlQueriesDuration");
    statistics.set(ioDurationThreshold, ioDurationThresholdValue);
    statistics.set(ioCountThreshold, ioCountThresholdValue);
  }
}
