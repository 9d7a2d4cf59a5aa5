/*
 * Records the duration of each HTTP request into the shared StatisticsCache: its maximum, a
 * running sum and a count, plus a count of requests at or above a user-set duration threshold. The
 * threshold is read from settings in the constructor and republished with every recorded request.
 */
package com.talnolio.xrebel.reporting;

import static com.talnolio.xrebel.reporting.Statistic.StatisticType.COUNT;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.DEFAULT;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.MAX;
import static com.talnolio.xrebel.reporting.Statistic.StatisticType.THRESHOLD;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.ConfigContributor;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.stats.ContextRecorder;

@Singleton
public class RequestStatsReporter implements ConfigContributor, ContextRecorder {

  static final Statistic requestsCount = new Statistic("requests.count", COUNT);
  static final Statistic requestDurationAvg = new Statistic("request-duration.avg", DEFAULT);
  static final Statistic requestDurationMax = new Statistic("request-duration.max", MAX);
  static final Statistic slowRequestsCount = new Statistic("request-duration-threshold-exceeded.count", COUNT);
  static final Statistic requestDurationThreshold = new Statistic("request-duration-threshold.value", THRESHOLD);
  static final Statistic requestDurationSum = new Statistic("request-duration-sum", DEFAULT);

  private final StatisticsCache statistics;
  private final UserSettings settings;
  private long durationThreshold;

  @Inject
  public RequestStatsReporter(StatisticsCache statistics, UserSettings settings) {
    this.statistics = statistics;
    this.settings = settings;
    loadThresholds();
  }

  @Override
  public void onRequest(RequestContext ctx) {
    RequestData requestData = ctx.requestData;
    if (requestData instanceof HttpRequestData) {
      HttpRequestData req = (HttpRequestData) requestData;
      // Non-HTTP request data is ignored, and the duration is in whatever unit start and end are
      // stored in.
      recordDuration(req.end - req.start);
    }
  }

  private void recordDuration(long duration) {
    statistics.setMax(requestDurationMax, duration);
    statistics.add(requestDurationSum, duration);
    statistics.increment(requestsCount);

    // Inclusive and guarded: a threshold of 500 counts a 500 duration, while a negative threshold
    // disables slow-request counting.
    if (duration >= durationThreshold && durationThreshold >= 0) {
      statistics.increment(slowRequestsCount);
    }
    // Set on every request, so the published threshold follows the latest one loaded.
    statistics.set(requestDurationThreshold, durationThreshold);
  }

  @Override
  public final void loadThresholds() {
    // Called from the constructor; re-running it changes the threshold used by later requests.
    durationThreshold = settings.getThreshold("requestDuration");
  }

}
