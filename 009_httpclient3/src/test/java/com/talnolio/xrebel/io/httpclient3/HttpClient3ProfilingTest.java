package com.talnolio.xrebel.io.httpclient3;

import com.talnolio.xrebel.HttpModuleTestHarness;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CoreModule;
import com.talnolio.xrebel.sdk.io.httpclient3.HttpClient3CorePlugin;
import com.talnolio.xrebel.testapp.HttpClient3Code;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static com.talnolio.xrebel.HttpModuleTestHarness.onlyCall;
import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Profiling for commons-httpclient 3.1 (this module is the nested jar xr-io-http-dependent-httpclient3.jar). The agent's
 * plug-in (HttpClient3CorePlugin) is joined as the agent joins it: HttpClient3CoreModule registers its processors
 * for the commons-httpclient classes and its module stub with the module loader; the application's class loader
 * (HttpModuleTestHarness) runs those processors on commons-httpclient's classes, and DependentModuleLoader activates
 * this module's jar in a child of that loader, where HttpClient3Plugin receives the calls. No licence is made.
 */
public class HttpClient3ProfilingTest {

  /**
   * One harness, and so one server, is shared by every test here and stopped only in stopServer.
   */
  private static final HttpModuleTestHarness harness = new HttpModuleTestHarness("org.apache.commons.httpclient.",
      "com.talnolio.xrebel.io.httpclient3.", HttpClient3Code.class);

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    // the agent opens java.base to itself at start; a test JVM needs --add-opens java.base/java.lang for the same
    Assume.assumeTrue("java.base opened (surefire argLine)", ClassLoader.class.getDeclaredMethod("defineClass",
        String.class, byte[].class, int.class, int.class, java.security.ProtectionDomain.class).trySetAccessible());
    harness.join(HttpClient3CoreModule.class, new HttpClient3CorePlugin());
    // Fails the whole class early if the join did not register the processor the calls depend on.
    assertTrue(harness.processors().containsKey("org.apache.commons.httpclient.HttpMethodDirector"));
    // Activation must follow the join, because it runs in a child of the loader that the join
    // prepared.
    harness.activate("xr-io-http-dependent-httpclient3.jar", "HttpClient3Plugin", "HttpClient3Request");
  }

  @AfterClass
  public static void stopServer() {
    harness.stop();
  }

  @Test
  public void callRecordsUrlStatusAndTime() throws Exception {
    // The query string is kept, so the recorded url must include it unchanged.
    String url = "http://127.0.0.1:" + harness.port() + "/orders?page=2";
    RequestContext request = startRequest();
    try {
      assertEquals("202 [1,2,3]", harness.client("get", url));
    } finally {
      // Stopped in finally so the request is closed before its calls are read, even when the
      // client fails.
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = onlyCall(request);
    assertEquals(url, call.httpQueryInfo.url);
    assertEquals(Integer.valueOf(202), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
  }

  @Test
  public void refusedConnectionRecordsTheFailure() throws Exception {
    // Binding port 0 and closing the socket gives a port on which nothing listens.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    RequestContext request = startRequest();
    try {
      harness.client("get", "http://127.0.0.1:" + port + "/orders");
      fail("nothing listens on port " + port);
    } catch (IOException expected) {
      // the application sees the refusal unchanged
    } finally {
      CurrentSinks.stop(request);
    }
    // Only one call is recorded because HttpClient3Code turns retries off.
    HttpIOQuery call = onlyCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }
}
