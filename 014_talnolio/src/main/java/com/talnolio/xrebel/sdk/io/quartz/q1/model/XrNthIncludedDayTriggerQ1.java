/*
 * Accessors for N, interval type, fire-at time text and next-fire cutoff interval.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

public interface XrNthIncludedDayTriggerQ1 {
    public int getN();
    public int getIntervalType();
    public String getFireAtTime();
    public int getNextFireCutoffInterval();
}
