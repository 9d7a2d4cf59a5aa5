package com.talnolio.xrebel.customprofiling.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.stats.RequestContextListener2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Custom profiling: the calls an instrumented custom entry point makes (start on method entry with
 * its registered id, stop on exit) are driven directly, behind the licence check. The outer entry point
 * opens its own CUSTOM request, a nested one only adds its name segment, and the request is finished
 * and submitted when the outer method returns.
 */
public class CustomEntryPointContextTest {

  @Test
  public void customEntryPointIsRecordedAsNamedRequest() {
    final List<RequestContext> submitted = new ArrayList<RequestContext>();
    final List<RootMethodInfo> rootMethods = new ArrayList<RootMethodInfo>();
    // The finisher's collector only keeps what is submitted, so the test can check that exactly
    // one request was finished.
    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      public void submit(RequestContext context) {
        submitted.add(context);
      }
    }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent());
    // This records the root method of every context that starts; a nested entry point must not add
    // to it.
    RequestContextListener recorder = new RequestContextListener() {
      public void onContextStarted(RequestContext context, RootMethodInfo rootMethod) {
        rootMethods.add(rootMethod);
      }

      public void onContextStopped(RequestContext context) {
      }
    };
    EntryPointInfos infos = new EntryPointInfos();
    // register returns the id that the instrumented method passes to start. The name is marked as
    // set (true), and ${method} becomes "run".
    int job = infos.register(new EntryPointInfos.EntryPointInfo("com.example.billing.InvoiceJob", "run", "InvoiceJob.java",
        Optional.of(new EntryPointName("/invoices/${method}", true)), true));
    // The nested name is not set (false), so it is appended as a segment; ${class} becomes the
    // simple class name.
    int store = infos.register(new EntryPointInfos.EntryPointInfo("com.example.billing.InvoiceStore", "save", "InvoiceStore.java",
        Optional.of(new EntryPointName(" ${class}", false)), true));
    // The filter accepts every context. The instance is not kept; the static start and stop calls
    // below rely on what it was built with.
    new CustomEntryPointContext(finisher, new RequestContextListeners(Collections.singleton(recorder)), new RequestContextFilter() {
      public boolean shouldStartContext(RequestContext ctx) {
        return true;
      }
    }, infos);

    RequestContext request = CustomEntryPointContext.start(job, Object.class);
    try {
      assertNotNull(request);
      // A nested entry point opens no request, so start returns null; it only adds its name
      // segment to the outer one.
      assertNull(CustomEntryPointContext.start(store, Object.class));
    } finally {
      // Only the outer request is stopped, as on the outer method's exit, and that submits it.
      CustomEntryPointContext.stop(request);
    }

    // After the outer stop, no request is left current on this thread.
    assertNull(CurrentSinks.getPrimaryContext());
    assertEquals(Collections.singletonList(request), submitted);
    assertEquals(ContextType.CUSTOM, request.contextType);
    assertEquals("com.example.billing.InvoiceJob", ((CustomEndpointData) request.requestData).endpointClass);
    // "/invoices/" + "run", then " " + "InvoiceStore" from the nested entry point, in that order.
    assertEquals("/invoices/run InvoiceStore", request.getMetadata(EntryPointName.class).name);
    // One start only: the nested entry point did not start a context of its own.
    assertEquals(1, rootMethods.size());
    assertSame(infos.get(job).rootMethod, rootMethods.get(0));
  }
}
