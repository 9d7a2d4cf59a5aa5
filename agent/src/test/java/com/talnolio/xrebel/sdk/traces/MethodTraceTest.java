package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.traces.StackNodeResult;
import com.talnolio.xrebel.traces.TracesConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The method trace of a request (behind the licence check): the trace is started for the request's
 * context, the instrumented methods' entry and exit hooks build the call tree, and when the trace
 * ends the tree of hot methods is built for the request.
 */
public class MethodTraceTest {

  private static final long CHECKOUT = 9_100_001L;
  private static final long LOAD_CART = 9_100_002L;

  private TraceLog traceLog;
  private RequestContext request;

  @Before
  public void startRequest() {
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return "xrebel.traces.time_provider".equals(name) ? "nano" : null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    traceLog = new TraceLog(new TracesConfiguration(conf), new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, new XRebelExecutorService("traces-test", 1, conf));
    MethodInfoRegistry.getInstance().createMethodInfo(CHECKOUT, "com.example.shop", "Shop", "checkout", "Shop.java");
    MethodInfoRegistry.getInstance().createMethodInfo(LOAD_CART, "com.example.shop", "Cart", "load", "Cart.java");

    final RequestContext rc = RequestContext.createHttpRequestContext("GET", "/shop/checkout", "/shop", "127.0.0.1", 8080,
        "junit", "text/html", 0, false, null);
    request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return rc;
      }
    });
    assertSame(rc, request);
  }

  @After
  public void stopRequest() {
    CurrentSinks.stop(request);
  }

  @Test
  public void requestGetsTreeOfItsHotMethods() throws Exception {
    TraceContext trace = traceLog.startTrace(request, new RootMethodInfo("com.example.shop.ShopServlet.service", "ShopServlet.java"));
    assertNotNull(trace);

    TraceContext checkout = TraceLog.push(CHECKOUT);
    Thread.sleep(20);
    TraceContext load = TraceLog.push(LOAD_CART);
    Thread.sleep(40);
    TraceLog.pop(LOAD_CART, load);
    TraceLog.pop(CHECKOUT, checkout);
    traceLog.stopTrace();

    StackNodeResult result = trace.stackNodeFilter.get(10, TimeUnit.SECONDS);
    StackNode root = result.stackNode;
    assertEquals("service", root.methodName);
    assertEquals(1, root.traces.size());
    StackNode checkoutNode = root.traces.get(0);
    assertEquals("Shop", checkoutNode.className);
    assertEquals("checkout", checkoutNode.methodName);
    assertEquals(1, checkoutNode.traces.size());
    StackNode loadNode = checkoutNode.traces.get(0);
    assertEquals("com.example.shop", loadNode.packageName);
    assertEquals("load", loadNode.methodName);
  }

  @Test
  public void traceStoppedWithOpenMethodEndsAtTheLastExit() throws Exception {
    TraceContext trace = traceLog.startTrace(request, new RootMethodInfo("com.example.shop.ShopServlet.service", "ShopServlet.java"));
    TraceContext checkout = TraceLog.push(CHECKOUT);
    // checkout holds most of the trace's time, so the tree keeps it however long the start took
    Thread.sleep(50);

    traceLog.stopTrace();
    assertNull(trace.stackNodeFilter);
    // a method entered after the stop is not recorded
    assertNull(TraceLog.push(LOAD_CART));

    TraceLog.pop(CHECKOUT, checkout);
    assertNotNull(trace.stackNodeFilter);
    assertEquals("checkout", trace.stackNodeFilter.get(10, TimeUnit.SECONDS).stackNode.traces.get(0).methodName);
  }
}
