/*
 * Turns each completed HTTP request into updates on the shared StatisticsCache: the longest
 * duration, a running duration sum, the request count, how many requests reached the threshold,
 * and the threshold itself. Other request kinds are ignored. The sum is kept under its own
 * DEFAULT-type stat so that StatsFlusher can fold it into the stored average and then clear it.
 * The threshold comes from user settings at construction and again on each refresh.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.Reloadable;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.stats.RequestContextCallback;

@Singleton
public class RequestStatsCollector implements Reloadable, RequestContextCallback {
    static final Statistic requestCountStat = new Statistic("requests.count", Statistic.StatisticType.COUNT);
    static final Statistic requestDurationAvgStat = new Statistic("request-duration.avg", Statistic.StatisticType.DEFAULT);
    static final Statistic requestDurationMaxStat = new Statistic("request-duration.max", Statistic.StatisticType.MAX);
    static final Statistic thresholdExceededCountStat = new Statistic("request-duration-threshold-exceeded.count", Statistic.StatisticType.COUNT);
    static final Statistic thresholdValueStat = new Statistic("request-duration-threshold.value", Statistic.StatisticType.THRESHOLD);

    /**
     * Only read by StatsFlusher.updateAverageDuration; recordStat skips DEFAULT types, so this
     * stat is never copied to StatsManager directly.
     */
    static final Statistic requestDurationSumStat = new Statistic("request-duration-sum", Statistic.StatisticType.DEFAULT);

    private final StatisticsCache statisticsCache;
    private final UserSettings userSettings;
    private long threshold;

    @Inject
    public RequestStatsCollector(StatisticsCache statisticsCache, UserSettings userSettings) {
        this.statisticsCache = statisticsCache;
        this.userSettings = userSettings;
        // Reads the threshold once at construction; later changes arrive only through a Reloadable
        // call to refresh.
        refresh();
    }

    @Override
    public void onRequest(RequestContext context) {
        RequestData requestData = context.requestData;

        // Record only HTTP requests
        if (requestData instanceof HttpRequestData) {
            HttpRequestData httpRequest = (HttpRequestData) requestData;
            // For example, start 100 and end 350 give 250, in whatever unit HttpRequestData
            // stores.
            long duration = httpRequest.end - httpRequest.start;
            recordDuration(duration);
        }
    }

    private void recordDuration(long duration) {
        statisticsCache.setMax(requestDurationMaxStat, duration);
        statisticsCache.add(requestDurationSumStat, duration);
        statisticsCache.increment(requestCountStat);

        // A duration equal to the threshold counts, so with threshold 500 a duration of 500 is
        // counted; any negative threshold turns this count off.
        if (duration >= threshold && threshold >= 0) {
            statisticsCache.increment(thresholdExceededCountStat);
        }
        // Written on every request so the cache holds the latest threshold, which StatsFlusher
        // then overwrites into StatsManager.
        statisticsCache.set(thresholdValueStat, threshold);
    }

    @Override
    public final void refresh() {
        threshold = userSettings.getThreshold("requestDuration");
    }
}
