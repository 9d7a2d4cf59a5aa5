/*
 * Accessors for one job run: its scheduler, its recovery and refire state, its merged data map,
 * four fire timestamps, its result and its run time.
 */
package com.talnolio.xrebel.sdk.io.quartz.common.model;

import java.util.Date;
import java.util.Map;

public interface XrJobExecutionContext {
    public XrScheduler __getXrScheduler();

    public boolean isRecovering();
    public int getRefireCount();

    public Map<?, ?> __getXrMergedJobDataMap();

    public Date getFireTime();
    public Date getScheduledFireTime();
    public Date getPreviousFireTime();
    public Date getNextFireTime();

    public Object getResult();
    public long getJobRunTime();
}
