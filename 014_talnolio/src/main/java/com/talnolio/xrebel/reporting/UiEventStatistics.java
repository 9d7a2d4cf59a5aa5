/*
 * Turns UI event names into statistic keys and increments the matching counter in the statistics
 * cache. The event-to-key map is filled once in the constructor. Events without an entry are
 * ignored, and so are all events when no cache was provided.
 */
package com.talnolio.xrebel.reporting;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.reporting.sdk.UiEvent.UiEventName;

import java.util.EnumMap;

@Singleton
public class UiEventStatistics {

  @Nullable
  private final StatisticsCache statisticsCache;
  final EnumMap<UiEventName, Statistic> eventStatKeys = new EnumMap<UiEventName, Statistic>(UiEventName.class);

  @Inject
  public UiEventStatistics(Optional<StatisticsCache> statisticsCacheOptional) {
    // The cache is optional. When it is absent the field stays null, and onUiEvent then does
    // nothing.
    this.statisticsCache = statisticsCacheOptional.orNull();

    eventStatKeys.put(UiEventName.async_clicked, AsyncStatsReporter.asyncClicked);
    eventStatKeys.put(UiEventName.async_cap_clicked, AsyncStatsReporter.asyncCapClicked);
    eventStatKeys.put(UiEventName.async_menu_expanded, AsyncStatsReporter.asyncMenuExpanded);
    eventStatKeys.put(UiEventName.async_join_link_clicked, AsyncStatsReporter.asyncJoinLinkClicked);
    eventStatKeys.put(UiEventName.completable_future_gantt_opened, CompletableFutureStatsReporter.ganttOpenCount);
  }

  public void onUiEvent(UiEventName eventName) {
    final Statistic statKey = eventStatKeys.get(eventName);
    if (statisticsCache != null && statKey != null) {
      statisticsCache.increment(statKey);
      // Opening the gantt view bumps two counters: the per-day one that is reset daily, and a
      // separate total one.
      if (CompletableFutureStatsReporter.ganttOpenCount.equals(statKey)) {
        statisticsCache.increment(CompletableFutureStatsReporter.ganttOpenTotalCount);
      }
    }
  }
}
