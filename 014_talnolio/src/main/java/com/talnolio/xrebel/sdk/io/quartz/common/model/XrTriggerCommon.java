package com.talnolio.xrebel.sdk.io.quartz.common.model;

import java.util.Date;

/**
 * Trigger members shared by the Q1 and Q2 trigger models.
 */
public interface XrTriggerCommon {
    /**
     * These names match the getters of a Quartz Trigger.
     */
    String getDescription();
    Date getStartTime();
    Date getEndTime();
    Date getPreviousFireTime();
    Date getNextFireTime();
    Date getFinalFireTime();
    boolean mayFireAgain();
}
