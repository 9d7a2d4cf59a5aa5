package com.talnolio.xrebel.io.httpasyncclient;

import com.talnolio.xrebel.HttpModuleTestHarness;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.AsyncHookImpl;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.async.AsyncForkService;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.async.AsyncTimeoutService;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCorePlugin;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CorePlugin;
import com.talnolio.xrebel.testapp.HttpAsyncClientCode;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A5 for HttpAsyncClient 4.1 (this module is the nested jar xr-io-http-dependent-httpasyncclient.jar, which also
 * holds the httpcore4 module's classes). The core plug-ins are joined as the agent joins them: HttpCore4CoreModule and
 * HttpAsyncClientCoreModule register their processors and module stubs; the application's class loader runs the
 * processors on the library's classes, and DependentModuleLoader activates the module jar in a child of that loader,
 * where HttpAsyncClientPluginImpl hands the calls to the httpcore4 module. No licence is made.
 */
public class HttpAsyncClientProfilingTest {

  // the module jar holds io.httpasyncclient and io.httpcore4: the module package given is their common prefix
  private static final HttpModuleTestHarness harness = new HttpModuleTestHarness("org.apache.http.",
      "com.talnolio.xrebel.io.http", HttpAsyncClientCode.class);

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    Assume.assumeTrue("java.base opened (surefire argLine)", ClassLoader.class.getDeclaredMethod("defineClass",
        String.class, byte[].class, int.class, int.class, java.security.ProtectionDomain.class).trySetAccessible());
    startAsyncSinks();
    harness.join(CoreModule.class, new AbstractModule() {
      @Override
      protected void configure() {
        install(new HttpCore4CorePlugin());
        install(new HttpAsyncClientCorePlugin());
      }
    });
    assertTrue(harness.processors().containsKey("org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl"));
    // the dist jar carries both nested jars; the httpcore4 one is written first, then both activate in a new loader
    harness.activate("xr-io-http-dependent-httpcore4.jar", "core4.HttpCore4Plugin", "core4.HttpCore4Request");
    harness.activate("xr-io-http-dependent-httpasyncclient.jar", "asyncclient.HttpAsyncClientPluginImpl",
        "asyncclient.ContentEncoderWrapper", "asyncclient.ContentDecoderWrapper", "core4.HttpCore4Plugin", "core4.HttpCore4Request");
  }

  /**
   * The call recorded in the request: the client's callbacks run on its I/O threads, in async contexts of the request.
   */
  private static HttpIOQuery asyncCall(RequestContext request) {
    HttpIOQuery found = null;
    for (RequestContext async : request.asyncContexts) {
      for (IOQuery query : async.getElements(IOQuery.class)) {
        assertNull("one call recorded", found);
        found = (HttpIOQuery) query;
      }
    }
    assertNotNull("no call recorded", found);
    return found;
  }

  /**
   * The async plug-in's services as its injector builds them: the exchange handler's callbacks run on the client's
   * I/O threads, where the fork point the core module put into the handler resumes the request.
   */
  private static void startAsyncSinks() {
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    TraceLog traceLog = new TraceLog(new TracesConfiguration(conf), new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, new XRebelExecutorService("async-test", 1, conf));
    AsyncTimeoutService timeouts = new AsyncTimeoutService(conf);
    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      public void submit(RequestContext context) {
      }
    }, Optional.<AsyncRequestListener>of(new AsyncHookImpl(timeouts)), Optional.<RequestContextListener2>absent());
    new AsyncSinks(finisher, traceLog, new AsyncForkService(traceLog, conf), timeouts);
  }

  @AfterClass
  public static void stopServer() {
    harness.stop();
  }

  @Test
  public void callRecordsUrlStatusAndTime() throws Exception {
    String url = "http://127.0.0.1:" + harness.port() + "/orders?page=2";
    RequestContext request = startRequest();
    try {
      assertEquals("202 [1,2,3]", harness.client("get", url));
    } finally {
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = asyncCall(request);
    assertEquals(url, call.httpQueryInfo.url);
    assertEquals(Integer.valueOf(202), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
  }

  @Test
  public void refusedConnectionRecordsTheFailure() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    RequestContext request = startRequest();
    try {
      harness.client("get", "http://127.0.0.1:" + port + "/orders");
      fail("nothing listens on port " + port);
    } catch (ExecutionException expected) {
      // the application sees the refusal unchanged
    } finally {
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = asyncCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }
}
