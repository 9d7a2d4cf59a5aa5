/*
 * Extends the shared job detail with name, full name, group, and volatile and stateful flags.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobDetailCommon;

public interface XrJobDetailQ1 extends XrJobDetailCommon {
    String getName();
    String getFullName();

    String getGroup();
    boolean isVolatile();
    boolean isStateful();
}
