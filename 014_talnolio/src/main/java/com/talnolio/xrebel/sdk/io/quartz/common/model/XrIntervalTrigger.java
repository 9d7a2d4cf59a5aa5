/*
 * Accessors for an interval trigger's repeat unit text, repeat interval and fire count.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

public interface XrIntervalTrigger {
    String __getXrRepeatIntervalUnit();

    int getRepeatInterval();
    int getTimesTriggered();
}
