package com.talnolio.xrebel.sdk.scheduler;

import static org.junit.Assert.assertEquals;

import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.protocol.source.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Scheduled tasks: the calls the instrumented ScheduledThreadPoolExecutor and its
 * ScheduledFutureTask make (task created with its period, initial delay set, run started and
 * stopped) are driven directly, behind the licence check; each run becomes its own request context.
 */
public class SchedulerContextTest {

  /**
   * The two lists are compared as wholes, so each started context must be stopped exactly once, in
   * the same order.
   */
  private final List<RequestContext> started = new ArrayList<RequestContext>();
  private final List<RequestContext> stopped = new ArrayList<RequestContext>();

  /**
   * The SchedulerContext is built but not kept; after this the test uses only its static calls.
   */
  private void install() {
    RequestContextListener recorder = new RequestContextListener() {
      public void onContextStarted(RequestContext context, RootMethodInfo rootMethod) {
        started.add(context);
      }

      public void onContextStopped(RequestContext context) {
        stopped.add(context);
      }
    };
    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      public void submit(RequestContext context) {
      }
    }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent());
    new SchedulerContext(finisher, new RequestContextListeners(Collections.singleton(recorder)), new RequestContextFilter() {
      public boolean shouldStartContext(RequestContext ctx) {
        return true;
      }
    });
  }

  @Test
  public void fixedRateTaskRunIsOneContextWithItsSchedule() {
    install();
    // A plain Object carries nothing but its identity, so only this reference ties the creation,
    // delay and run calls together.
    Object scheduledFutureTask = new Object();
    Runnable work = new Thread(); // an application task (the agent's own classes are filtered out)

    // Times are in nanoseconds: 5000000000 becomes a 5000 ms period and 1000000000 a 1000 ms
    // initial delay. A positive period means fixed-rate.
    SchedulerContext.newScheduledFutureTask(scheduledFutureTask, work, 5000000000L);
    SchedulerContext.setScheduledFutureTaskInitialDelay(scheduledFutureTask, 1000000000L);
    SchedulerContext.start(scheduledFutureTask);
    SchedulerContext.stop();

    assertEquals(1, started.size());
    assertEquals(started, stopped);
    ScheduledTaskData data = (ScheduledTaskData) started.get(0).requestData;
    ScheduledTaskInfo info = (ScheduledTaskInfo) data.toSourceInfo();
    assertEquals(ScheduledTaskInfo.ScheduleType.fixedRate, info.scheduleType);
    assertEquals(1000, info.initialDelay);
    assertEquals(5000, info.period);
    // The task's class name is split into the simple name and the package.
    assertEquals("Thread", info.className);
    assertEquals("java.lang", info.packageName);
  }

  @Test
  public void runOfAnUnknownTaskStartsNoContext() {
    install();
    // This object was never passed to newScheduledFutureTask; start opens nothing, and the stop
    // after it must not throw.
    SchedulerContext.start(new Object());
    SchedulerContext.stop();
    assertEquals(0, started.size());
  }
}
