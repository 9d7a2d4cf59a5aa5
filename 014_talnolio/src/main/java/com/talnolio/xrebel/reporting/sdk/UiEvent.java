/*
 * Holds a UI event's name; toStatsPropertyName swaps underscores for dots, so async_clicked gives
 * async.clicked.
 */
package com.talnolio.xrebel.reporting.sdk;

public class UiEvent {
    public UiEventName name;

    public enum UiEventName {
        async_clicked, async_cap_clicked, async_menu_expanded, async_join_link_clicked, completable_future_gantt_opened;

        public String toStatsPropertyName() {
            return name().replace('_', '.');
        }
    }
}
