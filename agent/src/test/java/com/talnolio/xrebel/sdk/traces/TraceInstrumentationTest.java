package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.TraceCollectingTransformer;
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
import com.talnolio.xrebel.traces.TracesConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Trace instrumentation (behind the licence check): an application class goes through the trace
 * transformer as it loads, and running it during a request records its methods as the request's
 * hot-method tree.
 */
public class TraceInstrumentationTest {

  private static final String SHOP = "com.talnolio.xrebel.traceapp.Shop";

  private TracesConfiguration configuration;
  private XRebelExecutorService executor;
  private TraceLog traceLog;
  private RequestContext request;

  @Before
  public void startRequest() {
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return "xrebel.traces.time_provider".equals(name) ? "nano" : null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    configuration = new TracesConfiguration(conf);
    traceLog = new TraceLog(configuration, new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, executor = new XRebelExecutorService("trace-instrumentation-test", 1, conf));
    final RequestContext rc = RequestContext.createHttpRequestContext("GET", "/shop/checkout", "/shop", "127.0.0.1", 8080,
        "junit", "text/html", 0, false, null);
    request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return rc;
      }
    });
  }

  @After
  public void stopRequest() {
    CurrentSinks.stop(request);
    executor.getExecutor().shutdownNow();
  }

  @Test
  public void instrumentedClassRecordsItsMethodsInTheRequestTrace() throws Exception {
    final TraceCollectingTransformer transformer = new TraceCollectingTransformer(configuration, new TracingFilter() {
      public boolean isTracedClass(String dotClassName) {
        return SHOP.equals(dotClassName);
      }
    });
    ClassLoader app = new ClassLoader(getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!SHOP.equals(name)) {
          return super.loadClass(name, resolve);
        }
        try {
          byte[] original = read(name.replace('.', '/') + ".class");
          byte[] transformed = transformer.transform(this, name.replace('.', '/'), null, null, original);
          return defineClass(name, transformed, 0, transformed.length);
        } catch (Exception e) {
          throw new ClassNotFoundException(name, e);
        }
      }
    };
    Object shop = app.loadClass(SHOP).newInstance();

    TraceContext trace = traceLog.startTrace(request, new RootMethodInfo("com.example.ShopServlet.service", "ShopServlet.java"));
    assertEquals(8, shop.getClass().getMethod("checkout").invoke(shop));
    traceLog.stopTrace();

    StackNode root = trace.stackNodeFilter.get(10, TimeUnit.SECONDS).stackNode;
    assertEquals(1, root.traces.size());
    StackNode checkout = root.traces.get(0);
    assertEquals("Shop", checkout.className);
    assertEquals("checkout", checkout.methodName);
    // the plain hashCode() is left uninstrumented, so loadCart is the only callee in the tree
    assertEquals(1, checkout.traces.size());
    assertEquals("loadCart", checkout.traces.get(0).methodName);
  }

  @Test
  public void collectionClassesAreLeftAsTheyAre() throws Exception {
    TraceCollectingTransformer transformer = new TraceCollectingTransformer(configuration, new TracingFilter() {
      public boolean isTracedClass(String dotClassName) {
        return true;
      }
    });
    byte[] original = read("com/talnolio/xrebel/traceapp/ShopItems.class");
    assertSame(original, transformer.transform(getClass().getClassLoader(), "com/talnolio/xrebel/traceapp/ShopItems", null, null, original));
  }

  private static byte[] read(String resource) throws Exception {
    InputStream in = TraceInstrumentationTest.class.getClassLoader().getResourceAsStream(resource);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
