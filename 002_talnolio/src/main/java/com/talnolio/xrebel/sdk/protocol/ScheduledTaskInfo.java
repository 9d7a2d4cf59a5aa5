/*
 * Source description of a scheduled task: its schedule kind, initial delay, period, and the class
 * and package that run it, labelled by the class name.
 */
package com.talnolio.xrebel.sdk.protocol;

public class ScheduledTaskInfo extends SourceInfo {

    public enum ScheduleType {
        fixedDelay, fixedRate, oneTime
    }
    public final ScheduleType scheduleType;

    public final String className;

    public final String packageName;

    public final long period;

    public final long initialDelay;

    private ScheduledTaskInfo() {
        this.scheduleType = null;
        this.className = null;
        this.packageName = null;
        this.period = 0;
        this.initialDelay = 0;
    }

    /**
     * initialDelay precedes period in the arguments, the reverse of field order, and both are
     * longs, so swapping them compiles silently.
     */
    public ScheduledTaskInfo(ScheduleType scheduleType, long initialDelay, long period, String className, String packageName) {
        super(SourceInfoType.scheduler);
        this.scheduleType = scheduleType;
        this.initialDelay = initialDelay;
        this.period = period;
        this.className = className;
        this.packageName = packageName;
    }

    @Override
    public String labelString() {
        return className;
    }

}
