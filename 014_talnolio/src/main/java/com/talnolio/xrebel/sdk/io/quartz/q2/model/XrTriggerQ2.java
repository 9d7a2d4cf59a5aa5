/*
 * Joins XrTriggerCommon with XrCommonDetailsQ2, adding priority, a job key string and a calendar
 * name.
 */
package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrTriggerCommon;

public interface XrTriggerQ2 extends XrTriggerCommon, XrCommonDetailsQ2 {
    int getPriority();
    String __getXrJobKey();
    String getCalendarName();
}
