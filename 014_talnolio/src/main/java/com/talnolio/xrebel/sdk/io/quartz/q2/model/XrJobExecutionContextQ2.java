/*
 * Narrows the common execution context so job detail and trigger return XrJobDetailQ2 and
 * XrTriggerQ2.
 */
package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;

public interface XrJobExecutionContextQ2 extends XrJobExecutionContext {
    public XrJobDetailQ2 __getXrJobDetail();
    public XrTriggerQ2 __getXrTrigger();
}
