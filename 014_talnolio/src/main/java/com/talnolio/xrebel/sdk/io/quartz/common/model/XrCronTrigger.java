/*
 * Read-only accessors for a cron trigger's expression, time zone and summary text.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

import java.util.TimeZone;

public interface XrCronTrigger {
    String getCronExpression();
    TimeZone getTimeZone();
    String getExpressionSummary();
}
