/*
 * Two string accessors, one for the scheduler's name and one for its instance id.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

public interface XrScheduler {
    String __getXrSchedulerName();
    String __getXrSchedulerInstanceId();
}
