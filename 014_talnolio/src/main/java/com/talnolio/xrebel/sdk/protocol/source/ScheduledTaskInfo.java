/*
 * Describes a scheduled task by its schedule kind, initial delay, period, class name and package
 * name, and uses the class name as its label.
 */
package com.talnolio.xrebel.sdk.protocol.source;

public class ScheduledTaskInfo extends SourceInfo {

	public static enum ScheduleType{
		fixedDelay, fixedRate, oneTime
	}
	
	public final ScheduleType scheduleType;
	public final String className;
	public final String packageName;
	public final long period;
	public final long initialDelay;

	/**
	 * Reflection-only. It leaves type, kind and names null and both timings at 0.
	 */
	private ScheduledTaskInfo(){
		super();
		this.scheduleType = null;
		this.className = null;
		this.packageName = null;
		this.period = 0;
		this.initialDelay = 0;
	}
	
	/**
	 * initialDelay comes before period here, the reverse of the field declarations. Both values
	 * are stored as given.
	 */
	public ScheduledTaskInfo(ScheduleType scheduleType, long initialDelay, long period, String className,
			String packageName) {
		super(SourceInfoType.scheduler);
		
		this.scheduleType = scheduleType;
		this.initialDelay = initialDelay;
		this.period = period;
		this.className = className;
		this.packageName = packageName;
	}

	@Override
	public String labelString()
	{
		return className;
	}

}
