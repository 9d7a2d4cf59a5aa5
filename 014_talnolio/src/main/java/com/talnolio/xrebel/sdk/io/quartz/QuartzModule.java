/*
 * Registers bytecode processors with the boot-time services so that Quartz scheduler, job-run, job
 * and trigger classes gain extra interfaces or instrumentation when they load. initialize first
 * covers Scheduler and JobRunShell. It then adds a Quartz 1 set through addCBP and a Quartz 2 set
 * through addCBPForInterfaceImplementations, mostly against the same type names. The two sets
 * differ in which Q1 or Q2 model interfaces they attach, and a few trigger types appear under a
 * different name in each set.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.JobDetailKeyInterfaceCBP;
import com.talnolio.xrebel.JobDetailTriggerInterfaceCBP;
import com.talnolio.xrebel.JobKeyInterfaceCBP;
import com.talnolio.xrebel.NthIncludedDayTriggerInterfaceCBP;
import com.talnolio.xrebel.QuartzJobRunInstrumenter;
import com.talnolio.xrebel.RepeatIntervalUnitInterfaceCBP;
import com.talnolio.xrebel.SchedulerInfoInterfaceCBP;
import com.talnolio.xrebel.TriggerPriorityInterfaceCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrCronTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrIntervalTrigger;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrSimpleTrigger;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobDetailQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrJobExecutionContextQ1;
import com.talnolio.xrebel.sdk.io.quartz.q1.model.XrTriggerQ1;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class QuartzModule implements CoreModule {

  /**
   * Fully qualified Quartz type names. JOB_EXECUTION_CONTEXT through SIMPLE_TRIGGER are shared by
   * both version sets, so each set targets exactly the same names for those types.
   */
  private static final String SCHEDULER = "org.quartz.Scheduler";
  private static final String JOB_EXECUTION_CONTEXT = "org.quartz.JobExecutionContext";
  private static final String JOB_DETAIL = "org.quartz.JobDetail";
  private static final String TRIGGER = "org.quartz.Trigger";
  private static final String CRON_TRIGGER = "org.quartz.CronTrigger";
  private static final String SIMPLE_TRIGGER = "org.quartz.SimpleTrigger";

  @Override
  public void initialize(BoottimeServices bootstrap) {
    bootstrap.addCBPForInterfaceImplementations(new SchedulerInfoInterfaceCBP(), SCHEDULER);
    // JobRunShell is registered by class name with QuartzJobRunInstrumenter, outside either
    // version set.
    bootstrap.addCBP("org.quartz.core.JobRunShell", new QuartzJobRunInstrumenter());
    // Both sets are registered on every startup, the Quartz 1 set before the Quartz 2 set; neither
    // call is conditional.
    quartz1CBPs(bootstrap);
    quartz2CBPs(bootstrap);
  }

  private void quartz2CBPs(BoottimeServices bootstrap) {
    // Quartz 2 wiring goes through registerAdviceFor, Quartz 1 wiring through registerHook; both
    // target the same class names, so each version gets its own interface set on the same types.
    bootstrap.addCBPForInterfaceImplementations(new JobDetailTriggerInterfaceCBP(XrJobExecutionContextQ2.class.getName(), XrJobDetailQ2.class.getName(), XrTriggerQ2.class.getName()), JOB_EXECUTION_CONTEXT);
    // In this set JobDetail gets the key processor built from the Q2 job-detail name, while the
    // Quartz 1 set attaches the Q1 interface through a plain InterfaceAddingCBP.
    bootstrap.addCBPForInterfaceImplementations(new JobKeyInterfaceCBP(XrJobDetailQ2.class.getName()), JOB_DETAIL);
    // Triggers get JobDetailKeyInterfaceCBP here, whereas the Quartz 1 set gives Trigger a
    // TriggerPriorityInterfaceCBP instead.
    bootstrap.addCBPForInterfaceImplementations(new JobDetailKeyInterfaceCBP(XrTriggerQ2.class.getName()), TRIGGER);
    // The interval trigger is named CalendarIntervalTrigger in this set and DateIntervalTrigger in
    // the Quartz 1 set. Both are mapped to the shared XrIntervalTrigger interface.
    bootstrap.addCBPForInterfaceImplementations(new RepeatIntervalUnitInterfaceCBP(XrIntervalTrigger.class.getName()), "org.quartz.CalendarIntervalTrigger");
    // Cron and simple triggers receive the same common model interfaces, with the same true flag,
    // in both version sets.
    bootstrap.addCBPForInterfaceImplementations(new InterfaceAddingCBP(XrCronTrigger.class.getName(), true), CRON_TRIGGER);
    bootstrap.addCBPForInterfaceImplementations(new InterfaceAddingCBP(XrSimpleTrigger.class.getName(), true), SIMPLE_TRIGGER);
  }

  private void quartz1CBPs(BoottimeServices bootstrap) {
    // The execution context gets the Q1 context, job-detail and trigger interface names, mirroring
    // the Q2 registration on the same type name.
    bootstrap.addCBP(JOB_EXECUTION_CONTEXT, new JobDetailTriggerInterfaceCBP(XrJobExecutionContextQ1.class.getName(), XrJobDetailQ1.class.getName(), XrTriggerQ1.class.getName()));
    bootstrap.addCBP(JOB_DETAIL, new InterfaceAddingCBP(XrJobDetailQ1.class.getName(), true));
    bootstrap.addCBP(TRIGGER, new TriggerPriorityInterfaceCBP());
    bootstrap.addCBP("org.quartz.DateIntervalTrigger", new RepeatIntervalUnitInterfaceCBP(XrIntervalTrigger.class.getName()));
    bootstrap.addCBP(CRON_TRIGGER, new InterfaceAddingCBP(XrCronTrigger.class.getName(), true));
    bootstrap.addCBP(SIMPLE_TRIGGER, new InterfaceAddingCBP(XrSimpleTrigger.class.getName(), true));
    // NthIncludedDayTrigger is registered only in this set; the Quartz 2 set has no counterpart.
    bootstrap.addCBP("org.quartz.NthIncludedDayTrigger", new NthIncludedDayTriggerInterfaceCBP());
  }
}
