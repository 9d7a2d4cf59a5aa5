package com.talnolio.xrebel.sdk.io.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.stats.RequestContextListener2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Quartz 2: the instrumented JobRunShell brackets Job.execute with QuartzSinks.start/stop,
 * handing over the JobExecutionContext that QuartzModule's processors made implement the Xr
 * model; driven directly here, behind the licence check.
 */
public class QuartzSinksTest {

  /** A job run as the Quartz 2 model interfaces expose it (job "report", simple trigger "nightly"). */
  static class JobRun implements XrJobExecutionContextQ2, XrJobDetailQ2, XrTriggerQ2, XrScheduler {
    /**
     * The run answers for its own job detail, trigger and scheduler, so this one object serves
     * every model interface the sink reads.
     */
    public XrJobDetailQ2 __getXrJobDetail() { return this; }
    public XrTriggerQ2 __getXrTrigger() { return this; }
    public XrScheduler __getXrScheduler() { return this; }
    public boolean isRecovering() { return false; }
    public int getRefireCount() { return 0; }
    public Map<?, ?> __getXrMergedJobDataMap() { return Collections.emptyMap(); }
    public Date getFireTime() { return new Date(0); }
    public Date getScheduledFireTime() { return new Date(0); }
    public Date getPreviousFireTime() { return null; }
    public Date getNextFireTime() { return null; }
    public Object getResult() { return null; }
    public long getJobRunTime() { return -1; }
    public boolean isDurable() { return true; }
    /**
     * The job class decides the root method: Thread plus the execute it runs gives the
     * "java.lang.Thread.execute" root that the test checks.
     */
    public Class<?> getJobClass() { return Thread.class; }
    public String getDescription() { return "nightly report"; }
    public boolean isPersistJobDataAfterExecution() { return false; }
    public boolean isConcurrentExectionDisallowed() { return false; }
    public boolean requestsRecovery() { return false; }
    public String __getXrName() { return "report"; }
    public String __getXrKey() { return "reports.report"; }
    public Map<?, ?> __getXrJobDataMap() { return Collections.emptyMap(); }
    public Date getStartTime() { return new Date(0); }
    public Date getEndTime() { return null; }
    public Date getFinalFireTime() { return null; }
    public boolean mayFireAgain() { return true; }
    public int getPriority() { return 5; }
    public String __getXrJobKey() { return "reports.report"; }
    public String getCalendarName() { return null; }
    public String __getXrSchedulerName() { return "main"; }
    public String __getXrSchedulerInstanceId() { return "NON_CLUSTERED"; }
  }

  @Test
  public void jobRunIsOneContextWithJobAndTriggerDetails() {
    final List<RequestContext> started = new ArrayList<RequestContext>();
    final List<String> roots = new ArrayList<String>();
    // The collector drops finished contexts; the test reads the context that start returns
    // instead.
    new QuartzSinks(new RequestFinisher(new FinishedRequestCollector() {
      public void submit(RequestContext ctx) {
      }
    }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
        new RequestContextListeners(Collections.<RequestContextListener>singleton(new RequestContextListener() {
          public void onContextStarted(RequestContext context, RootMethodInfo rootMethod) {
            started.add(context);
            roots.add(rootMethod.toString());
          }

          public void onContextStopped(RequestContext context) {
          }
        })),
        new RequestContextFilter() {
          public boolean shouldStartContext(RequestContext ctx) {
            return true;
          }
        });

    // The context start hands back is the one stop must be given.
    RequestContext context = QuartzSinks.start(new JobRun());
    QuartzSinks.stop(context);

    assertEquals(1, started.size());
    // The root itself is the failure message, so a mismatch shows what was recorded.
    assertTrue(roots.get(0), roots.get(0).contains("java.lang.Thread.execute"));
    QuartzInfo info = (QuartzInfo) context.requestData.toSourceInfo();
    assertEquals("report", info.jobName);
    assertEquals("reports.report", info.jobKey);
    assertEquals(Thread.class.getName(), info.jobClass);
    assertEquals("main", info.schedulerName);
    // Trigger parameters are matched as "name=value" strings and looked up with contains, so their
    // order in the list is free.
    List<String> triggerParams = new ArrayList<String>();
    for (Pair p : info.triggerParams) {
      triggerParams.add(p.name + "=" + p.value);
    }
    assertTrue(triggerParams.toString(), triggerParams.contains("Trigger description=nightly report"));
    assertTrue(triggerParams.toString(), triggerParams.contains("Trigger priority=5"));
  }

  @Test
  public void somethingThatIsNotAJobContextStartsNothing() {
    // An object that is not an XrJobExecutionContextQ2 gets null from start, not a context.
    assertEquals(null, QuartzSinks.start(new Object()));
  }
}
