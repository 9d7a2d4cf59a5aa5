/*
 * Joins the common job detail with XrCommonDetailsQ2, adding persist-data, concurrency-disallowed
 * and recovery-request flags.
 */
package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobDetailCommon;

public interface XrJobDetailQ2 extends XrJobDetailCommon, XrCommonDetailsQ2 {
    boolean isPersistJobDataAfterExecution();
    boolean isConcurrentExectionDisallowed();
    boolean requestsRecovery();
}
