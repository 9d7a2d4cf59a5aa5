/*
 * Counts UI events by name in StatisticsCache through a fixed map from each event name to its
 * counter. When no StatisticsCache is bound, the Optional is empty, the field stays null and every
 * event is dropped.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.reporting.sdk.UiEvent;

import java.util.EnumMap;

@Singleton
public class UiEventStatsRecorder {
    @Nullable
    private final StatisticsCache statisticsCache;

    /**
     * Each of the five event names gets an entry in the constructor; a null name finds nothing in
     * the EnumMap and is ignored.
     */
    final EnumMap<UiEvent.UiEventName, Statistic> eventStats = new EnumMap<UiEvent.UiEventName, Statistic>(UiEvent.UiEventName.class);

    @Inject
    public UiEventStatsRecorder(Optional<StatisticsCache> statisticsCache) {
        this.statisticsCache = statisticsCache.orNull();

        eventStats.put(UiEvent.UiEventName.async_clicked, UiEventStats.asyncClickedStat);
        eventStats.put(UiEvent.UiEventName.async_cap_clicked, UiEventStats.asyncCapClickedStat);
        eventStats.put(UiEvent.UiEventName.async_menu_expanded, UiEventStats.asyncMenuExpandedStat);
        eventStats.put(UiEvent.UiEventName.async_join_link_clicked, UiEventStats.asyncJoinLinkClickedStat);
        eventStats.put(UiEvent.UiEventName.completable_future_gantt_opened, FutureStats.ganttOpenedStat);
    }

    public void recordEvent(UiEvent.UiEventName eventName) {
        Statistic stat = eventStats.get(eventName);
        if (statisticsCache != null && stat != null) {
            statisticsCache.increment(stat);

            // Opening the Gantt view also increments a second stat alongside its own counter.
            if (FutureStats.ganttOpenedStat.equals(stat)) {
                statisticsCache.increment(FutureStats.ganttOpenedDurationStat);
            }
        }
    }
}
