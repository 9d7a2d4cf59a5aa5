package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrJobDetailCommon;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobDetailQ1;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;

/**
 * This class helps to build a list of job parameters (key-value pairs) from a <code>JobDetail</code> object.
 */
public class JobParamsBuilder extends ParamsBuilder {

  /**
   * Constructs a params builder from a Quartz 1.x or 2.x job (<code>JobDetail</code>) object.
   *
   * @param jobDetail job (details) object to build params from
   */
  public JobParamsBuilder(Object jobDetail) {
    // Q2 is tested first, so an object implementing both Q2 and Q1 model types gets only the Q2
    // parameters; any other type, including null, leaves the list empty.
    if (jobDetail instanceof XrJobDetailQ2) {
      addJobParameters((XrJobDetailQ2) jobDetail);
    }
    else if (jobDetail instanceof XrJobDetailQ1) {
      addJobParameters((XrJobDetailQ1) jobDetail);
    }
  }

  /**
   * Adds job parameters from a Quartz 1.x job.
   *
   * @param jobDetail job (details) object
   */
  private void addJobParameters(XrJobDetailQ1 jobDetail) {
    // Name and group come first so they lead the built list; the order of addParameter calls is
    // the display order.
    addParameter("Job name", jobDetail.getName());
    addParameter("Job group", jobDetail.getGroup());

    // Description and durability sit between identity and the Q1-only flags to keep that order.
    addCommonJobParameters(jobDetail);

    addParameter("Job is volatile", jobDetail.isVolatile());
    addParameter("Job is stateful", jobDetail.isStateful());
  }

  /**
   * Adds job parameters from a Quartz 2.x job.
   *
   * @param jobDetail job (details) object
   */
  private void addJobParameters(XrJobDetailQ2 jobDetail) {
    // A Q2 job adds no name or group here; the caller passes those to QuartzInfo separately.
    addCommonJobParameters(jobDetail);

    addParameter("Job disallows concurrent execution", jobDetail.isConcurrentExectionDisallowed());
    addParameter("Job persists job data after execution", jobDetail.isPersistJobDataAfterExecution());
  }

  /**
   * Shared by both versions so description and durability use the same keys.
   */
  private void addCommonJobParameters(XrJobDetailCommon jobDetail) {
    addParameter("Job description", jobDetail.getDescription());
    addParameter("Job is durable", jobDetail.isDurable());
  }

}
