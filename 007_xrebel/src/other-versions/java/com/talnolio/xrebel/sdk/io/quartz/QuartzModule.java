/*
 * Registers processors against Quartz class and interface names when the module is initialized at
 * boot. initialize first adds two shared ones, for implementations of Scheduler and for the
 * JobRunShell class. It then adds two sets. One set is keyed to exact class names through addCBP
 * and covers DateIntervalTrigger and NthIncludedDayTrigger. The other is keyed to interface
 * implementations through addCBPForInterfaceImplementations and covers CalendarIntervalTrigger.
 * Both sets are always registered, and nothing here checks which Quartz types the application has.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.AddInterfaceProcessor;
import com.talnolio.xrebel.JobDetailAccessors;
import com.talnolio.xrebel.JobExecutionContextAccessors;
import com.talnolio.xrebel.NthIncludedDayTriggerTimeZoneAccessor;
import com.talnolio.xrebel.QuartzJobExecuteInstrumenter;
import com.talnolio.xrebel.SchedulerInfoAccessors;
import com.talnolio.xrebel.TriggerKeyAccessors;
import com.talnolio.xrebel.TriggerPriorityAccessor;
import com.talnolio.xrebel.TriggerRepeatUnitAccessors;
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
 * Instruments Quartz classes
 */

@Singleton
public class QuartzModule implements CoreModule {

  /**
   * Each of these names is used by both sets below: once as an exact class name and once as an
   * interface whose implementations are targeted.
   */
  private final static String SCHEDULER = "org.quartz.Scheduler";
  private final static String JOB_EXECUTION_CONTEXT = "org.quartz.JobExecutionContext";
  private final static String JOB_DETAIL = "org.quartz.JobDetail";
  private final static String TRIGGER = "org.quartz.Trigger";
  private final static String CRON_TRIGGER = "org.quartz.CronTrigger";
  private final static String SIMPLE_TRIGGER = "org.quartz.SimpleTrigger";

  @Override
  public void initialize(BoottimeServices boot) {
    boot.addCBPForInterfaceImplementations(new SchedulerInfoAccessors(), SCHEDULER);
    boot.addCBP("org.quartz.core.JobRunShell", new QuartzJobExecuteInstrumenter());

    quartz1CBPs(boot);
    quartz2CBPs(boot);
  }

  private void quartz2CBPs(BoottimeServices boot) {
    // The context accessor gets the context, job detail and trigger model names of one set, in
    // that order; the exact-name set below passes its own three.
    boot.addCBPForInterfaceImplementations(new JobExecutionContextAccessors(XrJobExecutionContextQ2.class.getName(), XrJobDetailQ2.class.getName(), XrTriggerQ2.class.getName()),
        JOB_EXECUTION_CONTEXT);
    boot.addCBPForInterfaceImplementations(new JobDetailAccessors(XrJobDetailQ2.class.getName()), JOB_DETAIL);
    boot.addCBPForInterfaceImplementations(new TriggerKeyAccessors(XrTriggerQ2.class.getName()), TRIGGER);
    boot.addCBPForInterfaceImplementations(new TriggerRepeatUnitAccessors(XrIntervalTrigger.class.getName()), "org.quartz.CalendarIntervalTrigger");

    // Cron and simple triggers get the same AddInterfaceProcessor setup in both sets, differing
    // only in how the target is matched.
    boot.addCBPForInterfaceImplementations(new AddInterfaceProcessor(XrCronTrigger.class.getName(), true), CRON_TRIGGER);
    boot.addCBPForInterfaceImplementations(new AddInterfaceProcessor(XrSimpleTrigger.class.getName(), true), SIMPLE_TRIGGER);
  }

  private void quartz1CBPs(BoottimeServices boot) {
    boot.addCBP(JOB_EXECUTION_CONTEXT, new JobExecutionContextAccessors(XrJobExecutionContextQ1.class.getName(), XrJobDetailQ1.class.getName(), XrTriggerQ1.class.getName()));
    boot.addCBP(JOB_DETAIL, new AddInterfaceProcessor(XrJobDetailQ1.class.getName(), true));
    // Trigger gets a priority accessor here, whereas the interface set gives it a key accessor
    // built with its trigger model name.
    boot.addCBP(TRIGGER, new TriggerPriorityAccessor());
    boot.addCBP("org.quartz.DateIntervalTrigger", new TriggerRepeatUnitAccessors(XrIntervalTrigger.class.getName()));

    boot.addCBP(CRON_TRIGGER, new AddInterfaceProcessor(XrCronTrigger.class.getName(), true));
    boot.addCBP(SIMPLE_TRIGGER, new AddInterfaceProcessor(XrSimpleTrigger.class.getName(), true));

    boot.addCBP("org.quartz.NthIncludedDayTrigger", new NthIncludedDayTriggerTimeZoneAccessor());
  }
}
