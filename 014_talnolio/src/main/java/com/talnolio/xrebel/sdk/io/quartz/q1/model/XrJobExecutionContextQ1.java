/*
 * Narrows the common execution context so job detail and trigger return XrJobDetailQ1 and
 * XrTriggerQ1.
 */
package com.talnolio.xrebel.sdk.io.quartz.q1.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;

public interface XrJobExecutionContextQ1 extends XrJobExecutionContext {
    public XrJobDetailQ1 __getXrJobDetail();
    public XrTriggerQ1 __getXrTrigger();
}
