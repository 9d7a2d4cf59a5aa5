package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bootstrap.Java17App;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.TracesConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The method trace of a request (behind the licence check): under -javaagent the application's classes, compiled
 * for Java 17, are instrumented as they load, and the request's trace is the tree of their hot methods.
 */
public class MethodTraceTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void requestTraceShowsTheMethodsOfAClassAndItsNestedClass() throws Exception {
    String request = Java17App.run(tmp, tmp.newFolder("metadata"), "example.traces.Shop");

    // A nested class appears under its binary name, Shop$Cart.
    assertTrue(request, request.contains("\"className\":\"Shop\",\"methodName\":\"checkout\""));
    assertTrue(request, request.contains("\"className\":\"Shop$Cart\",\"methodName\":\"load\""));
    // a plain hashCode() is left uninstrumented
    assertFalse(request, request.contains("\"methodName\":\"hashCode\""));
  }

  @Test
  public void traceStoppedWithOpenMethodEndsAtTheLastExit() throws Exception {
    // These are the ids the methods are registered under and then pushed with.
    long checkoutId = 9_100_001L;
    long loadCartId = 9_100_002L;
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        // Only the time provider is set, to "nano"; every other setting is left unset.
        return "xrebel.traces.time_provider".equals(name) ? "nano" : null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    TraceLog traceLog = new TraceLog(new TracesConfiguration(conf), new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, new XRebelExecutorService("traces-test", 1, conf));
    MethodInfoRegistry.getInstance().createMethodInfo(checkoutId, "com.example.shop", "Shop", "checkout", "Shop.java");
    MethodInfoRegistry.getInstance().createMethodInfo(loadCartId, "com.example.shop", "Cart", "load", "Cart.java");
    final RequestContext request = RequestContext.createHttpRequestContext("GET", "/shop/checkout", "/shop", "127.0.0.1", 8080,
        "junit", "text/html", 0, false, null);
    // The request is made current before the trace starts and is stopped in finally.
    CurrentSinks.start(ContextType.HTTP, () -> request);
    try {
      TraceContext trace = traceLog.startTrace(request, new RootMethodInfo("com.example.shop.ShopServlet.service", "ShopServlet.java"));
      TraceContext checkout = TraceLog.push(checkoutId);
      // checkout holds most of the trace's time, so the tree keeps it however long the start took
      Thread.sleep(50);

      traceLog.stopTrace();
      // The trace was stopped with checkout still open, so there is no tree yet.
      assertNull(trace.stackNodeFilter);
      // a method entered after the stop is not recorded
      assertNull(TraceLog.push(loadCartId));

      // The tree is produced only once the open method pops.
      TraceLog.pop(checkoutId, checkout);
      assertNotNull(trace.stackNodeFilter);
      // This waits up to 10 s for the tree; its first node must be checkout.
      assertEquals("checkout", trace.stackNodeFilter.get(10, TimeUnit.SECONDS).stackNode.traces.get(0).methodName);
    } finally {
      CurrentSinks.stop(request);
    }
  }
}
