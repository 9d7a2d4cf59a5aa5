/*
 * Adds name, group, full name and a volatile flag to the accessors of XrTriggerCommon.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrTriggerCommon;

public interface XrTriggerQ1 extends XrTriggerCommon {
    String getName();
    String getGroup();
    String getFullName();

    boolean isVolatile();
}
