/*
 * Adds a TimeZone accessor to the XrNthIncludedDayTriggerQ1 accessors.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

import java.util.TimeZone;

public interface XrNthIncludedDayTriggerQ16 extends XrNthIncludedDayTriggerQ1 {
    public TimeZone getTimeZone();
}
