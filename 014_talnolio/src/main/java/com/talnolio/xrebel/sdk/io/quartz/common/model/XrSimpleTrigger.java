/*
 * Simple trigger accessors for repeat count, long repeat interval and times triggered.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

public interface XrSimpleTrigger {
    int getRepeatCount();
    long getRepeatInterval();
    int getTimesTriggered();
}
