package com.talnolio.xrebel.async.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talnolio.xrebel.AsyncHookImpl;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncForkService;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.async.AsyncTimeoutService;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.protocol.source.AsyncSourceInfo;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.traces.TracesConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Async work: the calls AsyncForkPointInstrumenter puts into a task class (createForkPoint in its
 * constructor, startAsync/stopAsync around run) are driven directly, behind the licence check: a task
 * created inside a request and run on another thread becomes an async context of that request, and is
 * finished and submitted with it.
 */
public class AsyncSinksTest {

  @Test
  public void taskForkedInRequestRunsAsItsAsyncContext() throws Exception {
    // Only the time provider is set, to "nano"; every other property reads as null.
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return "xrebel.traces.time_provider".equals(name) ? "nano" : null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    // Events reported by the trace log are dropped, and pollAll is always empty.
    TraceLog traceLog = new TraceLog(new TracesConfiguration(conf), new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, new XRebelExecutorService("async-test", 1, conf));
    final List<RequestContext> submitted = new ArrayList<RequestContext>();
    AsyncTimeoutService timeouts = new AsyncTimeoutService(conf);
    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      public void submit(RequestContext context) {
        submitted.add(context);
      }
    }, Optional.<AsyncRequestListener>of(new AsyncHookImpl(timeouts)), Optional.<RequestContextListener2>absent());
    // Constructed before the static calls below; the instance itself is not kept.
    new AsyncSinks(finisher, traceLog, new AsyncForkService(traceLog, conf), timeouts);

    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/report", null, "127.0.0.1", 40000, "http://127.0.0.1/report", null, 0, false, null);
      }
    });
    final AsyncContext[] ran = new AsyncContext[1];
    try {
      // Has to be called while the request is current on this thread, because the fork point holds
      // a reference to that request.
      final AsyncConnectionPoint forkPoint = AsyncSinks.createForkPoint("com.example.ReportTask");
      assertSame(request, forkPoint.contextRef.get());
      Thread worker = new Thread(new Runnable() {
        public void run() {
          // Runs on a thread where no request is current; the context is linked to the request
          // through the fork point.
          ran[0] = AsyncSinks.startAsync(forkPoint, new RootMethodInfo("com.example.ReportTask.run", "ReportTask.java"));
          AsyncSinks.stopAsync(ran[0]);
        }
      });
      worker.start();
      // join makes the worker's write to ran[0] visible to this thread afterwards.
      worker.join();
    } finally {
      // The request is stopped here, but its async context remains stopped and unfinished until
      // finishRequest.
      CurrentSinks.stop(request);
    }
    AsyncContext async = ran[0];
    assertNotNull(async);
    assertSame(request, async.parentContext);
    assertEquals(Collections.singletonList(async), request.asyncContexts);
    assertTrue(async.isStopped());
    assertFalse(async.isFinished());

    // Finishing the request finishes and submits its async context too, the request first and the
    // async context after it.
    finisher.finishRequest(request);
    assertEquals(Arrays.asList(request, async), submitted);
    // No async context of the request is still active after the finish.
    assertEquals(0, request.activeAsyncContextCount.get());
    AsyncSourceInfo source = (AsyncSourceInfo) async.requestData.toSourceInfo();
    assertEquals(request.contextId, source.parentContextId);
    assertEquals(AsyncSourceInfo.AsyncStatus.COMPLETED, source.status);
  }
}
