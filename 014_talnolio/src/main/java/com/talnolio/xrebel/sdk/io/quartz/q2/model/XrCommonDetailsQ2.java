/*
 * Name, key and job data map accessors shared by XrJobDetailQ2 and XrTriggerQ2.
 */
package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import java.util.Map;

public interface XrCommonDetailsQ2 {
    String __getXrName();
    String __getXrKey();
    Map<?, ?> __getXrJobDataMap();
}
