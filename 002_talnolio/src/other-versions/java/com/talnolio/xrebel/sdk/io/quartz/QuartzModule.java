/*
 * Registers class patchers with the boot-time services so that Quartz scheduler, job-run,
 * job-context, job-detail and trigger types get patched. initialize first registers the two
 * patchers shared by both sets, then the Q1 set, then the Q2 set. The Q1 set binds patchers to the
 * named classes themselves through addCBP. The Q2 set binds them to implementations of the same
 * names through addCBPForInterfaceImplementations. Both sets are always registered, and no version
 * check happens here.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.AbstractClassPatcher;
import com.talnolio.xrebel.IntervalTriggerCBP;
import com.talnolio.xrebel.JobDetailCBP;
import com.talnolio.xrebel.JobRunShellCBP;
import com.talnolio.xrebel.NthIncludedDayTriggerCBP;
import com.talnolio.xrebel.QuartzJobContextCBP;
import com.talnolio.xrebel.QuartzTriggerCBP;
import com.talnolio.xrebel.SchedulerCBP;
import com.talnolio.xrebel.TriggerCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrCronTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrIntervalTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrSimpleTrigger;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobDetailQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobExecutionContextQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.sdk.modules.CoreModule;

/**
 * Module for modifying Quartz scheduler.
 */
@Singleton
public class QuartzModule implements CoreModule {

  private static final String SCHEDULER = "org.quartz.Scheduler";

  private static final String JOB_EXECUTION_CONTEXT = "org.quartz.JobExecutionContext";

  private static final String JOB_DETAIL = "org.quartz.JobDetail";

  private static final String TRIGGER = "org.quartz.Trigger";

  private static final String CRON_TRIGGER = "org.quartz.CronTrigger";

  private static final String SIMPLE_TRIGGER = "org.quartz.SimpleTrigger";

  @Override
  public void initialize(BoottimeServices bs) {
    // Matched through implementations, so every class implementing Scheduler gets SchedulerCBP.
    bs.addCBPForInterfaceImplementations(new SchedulerCBP(), SCHEDULER);

    // JobRunShell is registered by exact class name in both sets.
    bs.addCBP("org.quartz.core.JobRunShell", new JobRunShellCBP());

    quartz1CBPs(bs);
    quartz2CBPs(bs);
  }

  private void quartz2CBPs(BoottimeServices bs) {
    // The context patcher is given the names of the Q2 context, job-detail and trigger model
    // types, the same types QuartzRequestData casts to and reads from.
    bs.addCBPForInterfaceImplementations(new QuartzJobContextCBP(XrJobExecutionContextQ2.class.getName(), XrJobDetailQ2.class.getName(), XrTriggerQ2.class.getName()), JOB_EXECUTION_CONTEXT);

    bs.addCBPForInterfaceImplementations(new JobDetailCBP(XrJobDetailQ2.class.getName()), JOB_DETAIL);

    bs.addCBPForInterfaceImplementations(new QuartzTriggerCBP(XrTriggerQ2.class.getName()), TRIGGER);

    // CalendarIntervalTrigger here and DateIntervalTrigger in the Q1 set share the
    // XrIntervalTrigger model type.
    bs.addCBPForInterfaceImplementations(new IntervalTriggerCBP(XrIntervalTrigger.class.getName()), "org.quartz.CalendarIntervalTrigger");

    bs.addCBPForInterfaceImplementations(new AbstractClassPatcher(XrCronTrigger.class.getName(), true), CRON_TRIGGER);

    bs.addCBPForInterfaceImplementations(new AbstractClassPatcher(XrSimpleTrigger.class.getName(), true), SIMPLE_TRIGGER);
  }

  private void quartz1CBPs(BoottimeServices bs) {
    // The same JOB_EXECUTION_CONTEXT name as the Q2 set, but registered as an exact class with the
    // Q1 model types.
    bs.addCBP(JOB_EXECUTION_CONTEXT, new QuartzJobContextCBP(XrJobExecutionContextQ1.class.getName(), XrJobDetailQ1.class.getName(), XrTriggerQ1.class.getName()));

    bs.addCBP(JOB_DETAIL, new AbstractClassPatcher(XrJobDetailQ1.class.getName(), true));

    // Unlike QuartzTriggerCBP in the Q2 set, TriggerCBP takes no model type name.
    bs.addCBP(TRIGGER, new TriggerCBP());

    bs.addCBP("org.quartz.DateIntervalTrigger", new IntervalTriggerCBP(XrIntervalTrigger.class.getName()));

    bs.addCBP(CRON_TRIGGER, new AbstractClassPatcher(XrCronTrigger.class.getName(), true));

    bs.addCBP(SIMPLE_TRIGGER, new AbstractClassPatcher(XrSimpleTrigger.class.getName(), true));

    // NthIncludedDayTrigger is registered only in this set.
    bs.addCBP("org.quartz.NthIncludedDayTrigger", new NthIncludedDayTriggerCBP());
  }
}
