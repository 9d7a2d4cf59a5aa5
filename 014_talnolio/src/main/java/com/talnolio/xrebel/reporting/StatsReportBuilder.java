/*
 * Produces a flat report map from a StatsManager snapshot, with every key prefixed by "stats.".
 * Each metric yields a -max and an -avg entry formatted as text, and each string stat is copied as
 * it is. Metrics whose name contains duration are first scaled from nanoseconds to milliseconds.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.stats.Metric;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.stats.StatsSnapshot;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class StatsReportBuilder implements StatisticsProvider {
    private final DecimalFormat format = createDecimalFormat();
    private final StatsManager statsManager;

    @Inject
    public StatsReportBuilder(StatsManager statsManager) {
        this.statsManager = statsManager;
    }

    /**
     * @return a snapshot of all the statistics.
     */
    @Override
    public Map<String, Object> getStatistics() {
        return buildReport(statsManager.snapshot());
    }

    // use '.' as the decimal separator regardless of the JVM locale
    private DecimalFormat createDecimalFormat() {
        // The pattern keeps at least one integer digit and up to three fraction digits, with
        // trailing zeros dropped, so 2.5 prints as 2.5 and 3.0 as 3.
        DecimalFormat format = new DecimalFormat("0.###");
        DecimalFormatSymbols dfs = format.getDecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(dfs);
        return format;
    }

    private Map<String, Object> buildReport(StatsSnapshot snapshot) {
        Map<String, Object> statsReport = new HashMap<String, Object>();

        addGroupStats(snapshot.metrics, statsReport);
        addStringStats(snapshot.stringStats, statsReport);

        return statsReport;
    }

    private void addGroupStats(List<Metric> metrics, Map<String, Object> statsReport) {
        for (Metric stat : metrics) {
            // For example, a metric named SOME_DURATION becomes some-duration.
            String groupName = stat.getName().toLowerCase().replace('_', '-');

            long max = stat.getMax();
            double avg = stat.getAverage();

            // Convert from nanos to millis
            if (groupName.contains("duration")) {
                // max is a long, so this truncates, while avg keeps its fraction: 2500000 gives a
                // max of 2 but an avg of 2.5.
                max /= 1000000;
                avg /= 1000000;
            }

            statsReport.put("stats." + groupName + "-max", format.format(max));
            statsReport.put("stats." + groupName + "-avg", format.format(avg));
        }
    }

    private void addStringStats(Map<String, String> stringStats, Map<String, Object> report) {
        for (Map.Entry<String, String> entry : stringStats.entrySet()) {
            // String stats are added after the metrics, so one whose key equals a generated -max
            // or -avg key replaces that entry.
            report.put("stats." + entry.getKey(), entry.getValue());
        }
    }
}
