/*
 * Wraps a Quartz job execution context, from either the 1.x or the 2.x model, as request data.
 * toSourceInfo and getJobClass each branch on the context's runtime type, testing the 2.x model
 * before 1.x, and throw IllegalStateException for any other type. To build source info, the job
 * detail, trigger and scheduler are read from the context, job and trigger names come from
 * version-specific getters, and JobParamsBuilder and TriggerParamsBuilder build the parameter
 * lists. The summary needs only the job class name.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xhub.protocol.summaries.QuartzSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobDetailQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobExecutionContextQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

public class QuartzRequestData extends RequestData {

  /**
   * Set once by the constructor; every method below works out the Quartz version by testing this
   * object's runtime type.
   */
  public final XrJobExecutionContext quartzJobContext;

  public QuartzRequestData(XrJobExecutionContext quartzJobContext) {
    this.quartzJobContext = quartzJobContext;
  }

  @Override
  public SourceInfo toSourceInfo() {
    // The 2.x test comes first, so an object that matched both context types would take the 2.x
    // path.
    if (quartzJobContext instanceof XrJobExecutionContextQ2) {
      return makeInfo((XrJobExecutionContextQ2) quartzJobContext);
    } else if (quartzJobContext instanceof XrJobExecutionContextQ1) {
      return makeInfo((XrJobExecutionContextQ1) quartzJobContext);
    } else {
      // With a null context both tests fail, and building this message throws NullPointerException
      // from getClass instead.
      throw new IllegalStateException("unknown Quartz execution context type: " + quartzJobContext.getClass());
    }
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    // The job class name goes through getJobClass, so this can throw the same
    // IllegalStateException as toSourceInfo.
    return new QuartzSummary(getJobClassName(), mapping);
  }

  public String getJobClassName() {
    return getJobClass().getName();
  }

  /**
   * Same dispatch as toSourceInfo: the job class is read from the job detail held by the
   * version-specific context.
   */
  public Class<?> getJobClass() {
    if (quartzJobContext instanceof XrJobExecutionContextQ2) {
      return ((XrJobExecutionContextQ2) quartzJobContext).__getXrJobDetail().getJobClass();
    } else if (quartzJobContext instanceof XrJobExecutionContextQ1) {
      return ((XrJobExecutionContextQ1) quartzJobContext).__getXrJobDetail().getJobClass();
    } else {
      throw new IllegalStateException("unknown Quartz execution context type: " + quartzJobContext.getClass());
    }
  }

  /**
   * For 1.x, the job and trigger identity fields come from getName and getFullName.
   */
  private static SourceInfo makeInfo(XrJobExecutionContextQ1 modelContext) {
    XrJobDetailQ1 jobDetail = modelContext.__getXrJobDetail();
    XrTriggerQ1 trigger = modelContext.__getXrTrigger();
    XrScheduler scheduler = modelContext.__getXrScheduler();

    // The constructor is positional: job name, job full name, trigger name, trigger full name, job
    // class name, the trigger's runtime class name, scheduler name, scheduler instance id, job
    // params, trigger params.
    return new QuartzInfo(
        jobDetail.getName(),
        jobDetail.getFullName(),
        trigger.getName(),
        trigger.getFullName(),
        jobDetail.getJobClass().getName(),
        trigger.getClass().getName(),
        scheduler.__getXrSchedulerName(),
        scheduler.__getXrSchedulerInstanceId(),
        new JobParamsBuilder(jobDetail).build(),
        new TriggerParamsBuilder(trigger).build()
    );
  }

  /**
   * For 2.x, __getXrName and __getXrKey fill the slots that take getName and getFullName in the
   * 1.x path.
   */
  private static SourceInfo makeInfo(XrJobExecutionContextQ2 modelContext) {
    XrJobDetailQ2 jobDetail = modelContext.__getXrJobDetail();
    XrTriggerQ2 trigger = modelContext.__getXrTrigger();
    XrScheduler scheduler = modelContext.__getXrScheduler();

    return new QuartzInfo(
        jobDetail.__getXrName(),
        jobDetail.__getXrKey(),
        trigger.__getXrName(),
        trigger.__getXrKey(),
        jobDetail.getJobClass().getName(),
        trigger.getClass().getName(),
        scheduler.__getXrSchedulerName(),
        scheduler.__getXrSchedulerInstanceId(),
        new JobParamsBuilder(jobDetail).build(),
        new TriggerParamsBuilder(trigger).build()
    );
  }

}
