/*
 * Source description of a Quartz job run: job and trigger names, keys and classes, scheduler name
 * and instance id, plus job and trigger parameters as Pair lists. toString shows the two keys,
 * while the label is the job class.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public class QuartzInfo extends SourceInfo {

    public final String jobName;

    public final String jobKey;

    public final String triggerName;

    public final String triggerKey;

    public final String jobClass;

    public final String triggerClass;

    public final String schedulerName;

    public final String schedulerInstanceId;

    public final List<Pair> jobParams;

    public final List<Pair> triggerParams;

    /**
     * Without an explicit super call this falls back to SourceInfo's no-argument constructor, so
     * type starts null.
     */
    private QuartzInfo() {
        this.jobName = null;
        this.jobKey = null;
        this.triggerName = null;
        this.triggerKey = null;
        this.jobClass = null;
        this.triggerClass = null;
        this.schedulerName = null;
        this.schedulerInstanceId = null;
        this.jobParams = null;
        this.triggerParams = null;
    }

    /**
     * Arguments come as name-then-key pairs, first for the job and then for the trigger, followed
     * by the two classes, so adjacent strings are easy to swap without a compile error.
     */
    public QuartzInfo(String jobName, String jobKey, String triggerName, String triggerKey, String jobClass, String triggerClass, String schedulerName, String schedulerInstanceId, List<Pair> jobParams, List<Pair> triggerParams) {
        super(SourceInfoType.quartz);
        this.jobName = jobName;
        this.jobKey = jobKey;
        this.triggerName = triggerName;
        this.triggerKey = triggerKey;
        this.jobClass = jobClass;
        this.triggerClass = triggerClass;
        this.schedulerName = schedulerName;
        this.schedulerInstanceId = schedulerInstanceId;
        this.jobParams = jobParams;
        this.triggerParams = triggerParams;
    }

    @Override
    public String toString() {
        return "QuartzInfo [jobKey=" + jobKey + ", triggerKey=" + triggerKey + "]";
    }

    @Override
    public String labelString() {
        return jobClass;
    }

}
