/*
 * Records a Quartz job together with its trigger: their names, keys and classes, the scheduler
 * name and instance id, and the job and trigger parameters as pair lists. The job class serves as
 * the label, and the two keys make up toString.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.List;

public class QuartzInfo extends SourceInfo
{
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
	 * Private and reached only by reflection. Every field and the inherited type stay null.
	 */
	private QuartzInfo()
	{
		super();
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
	 * The first eight arguments are all Strings, so swapping, say, jobKey and triggerKey still
	 * compiles. The order is job name and key, trigger name and key, job and trigger classes,
	 * scheduler name and instance id, then the job and trigger parameter lists.
	 */
	public QuartzInfo(String jobName, String jobKey, String triggerName, String triggerKey, String jobClass,
					String triggerClass, String schedulerName, String schedulerInstanceId, List<Pair> jobParams, List<Pair> triggerParams)
	{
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
	public String toString()
	{
		return "QuartzInfo [jobKey=" + jobKey + ", triggerKey=" + triggerKey + "]";
	}

	@Override
	public String labelString()
	{
		return jobClass;
	}

}
