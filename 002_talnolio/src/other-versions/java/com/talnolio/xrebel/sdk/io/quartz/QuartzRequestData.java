/*
 * Wraps a patched Quartz job execution context and turns it into display data. toSourceInfo and
 * getJobClass both check for the Q2 model type first, then Q1, and throw IllegalStateException for
 * any other type. Each makeInfo overload reads the job detail, trigger and scheduler from the
 * context. It assembles a QuartzInfo from them, including the parameter lists built by
 * JobParamsBuilder and TriggerParamsBuilder.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobExecutionContext;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobDetailQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobExecutionContextQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.sdk.protocol.QuartzInfo;
import com.talnolio.xrebel.sdk.protocol.SourceInfo;

public class QuartzRequestData extends RequestData {

  /**
   * QuartzSinks builds one of these per job run from the context object it receives.
   */
  public final XrJobExecutionContext quartzJobContext;

  public QuartzRequestData(XrJobExecutionContext quartzJobContext) {
    this.quartzJobContext = quartzJobContext;
  }

  @Override
  public SourceInfo toSourceInfo() {
    if (quartzJobContext instanceof XrJobExecutionContextQ2) {
      return makeInfo((XrJobExecutionContextQ2) quartzJobContext);
    } else if (quartzJobContext instanceof XrJobExecutionContextQ1) {
      return makeInfo((XrJobExecutionContextQ1) quartzJobContext);
    } else {
      // A null context fails both instanceof checks, so getClass() here throws
      // NullPointerException instead.
      throw new IllegalStateException("unknown Quartz execution context type: " + quartzJobContext.getClass());
    }
  }

  /**
   * QuartzSinks uses this to name the root method, for example MyJob becomes "MyJob.execute"; it
   * throws as getJobClass does.
   */
  public String getJobClassName() {
    return getJobClass().getName();
  }

  public Class<?> getJobClass() {
    if (quartzJobContext instanceof XrJobExecutionContextQ2) {
      return ((XrJobExecutionContextQ2) quartzJobContext).__getXrJobDetail().getJobClass();
    } else if (quartzJobContext instanceof XrJobExecutionContextQ1) {
      return ((XrJobExecutionContextQ1) quartzJobContext).__getXrJobDetail().getJobClass();
    } else {
      throw new IllegalStateException("unknown Quartz execution context type: " + quartzJobContext.getClass());
    }
  }

  private static SourceInfo makeInfo(XrJobExecutionContextQ1 context) {
    XrJobDetailQ1 jobDetail = context.__getXrJobDetail();
    XrTriggerQ1 trigger = context.__getXrTrigger();
    XrScheduler scheduler = context.__getXrScheduler();

    // Q1 identifies the job and the trigger by getName and getFullName; the trigger class name is
    // the runtime class of the trigger object.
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

  private static SourceInfo makeInfo(XrJobExecutionContextQ2 context) {
    XrJobDetailQ2 jobDetail = context.__getXrJobDetail();
    XrTriggerQ2 trigger = context.__getXrTrigger();
    XrScheduler scheduler = context.__getXrScheduler();

    // Q2 fills the same slots from the patched __getXrName and __getXrKey accessors.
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
