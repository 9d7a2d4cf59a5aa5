package com.talnolio.xrebel.io.httpcore4;

import com.talnolio.xrebel.DynamoDBPlugin;
import com.talnolio.xrebel.HttpModuleTestHarness;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBExceptionBinder;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CorePlugin;
import com.talnolio.xrebel.testapp.HttpClient4Code;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static com.talnolio.xrebel.HttpModuleTestHarness.onlyCall;
import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Profiling for Apache HttpClient 4.5 (this module is the nested jar xr-io-http-dependent-httpcore4.jar). The agent's
 * HTTP core plug-in (HttpCore4CorePlugin) is joined as the agent joins it: HttpCore4CoreModule registers its
 * processors for the httpcore classes and its module stub with the module loader; the application's class loader
 * (HttpModuleTestHarness) runs those processors on HttpClient's classes, and DependentModuleLoader activates this
 * module's jar in a child of that loader, where HttpCore4Plugin receives the calls. A DynamoDB client's call over
 * HttpClient (here what the client sends, to the local server) is handed to the DynamoDB plug-in's handler. No
 * licence is made.
 */
public class HttpClient4ProfilingTest {

  private static final HttpModuleTestHarness harness = new HttpModuleTestHarness("org.apache.http.",
      "com.talnolio.xrebel.io.httpcore4.", HttpClient4Code.class);

  @BeforeClass
  public static void joinThePlugin() throws Exception {
    // the agent opens java.base to itself at start; a test JVM needs --add-opens java.base/java.lang for the same
    Assume.assumeTrue("java.base opened (surefire argLine)", ClassLoader.class.getDeclaredMethod("defineClass",
        String.class, byte[].class, int.class, int.class, java.security.ProtectionDomain.class).trySetAccessible());
    // Both plug-ins are installed in one join, so the DynamoDB handler receives this module's
    // calls.
    harness.join(HttpCore4CoreModule.class, new AbstractModule() {
      @Override
      protected void configure() {
        install(new HttpCore4CorePlugin());
        // the DynamoDB plug-in's handler takes the DynamoDB client's calls from this module
        install(new DynamoDBPlugin());
      }
    });
    // Fails the whole class early if the join did not register the processor the calls depend on.
    assertTrue(harness.processors().containsKey("org.apache.http.protocol.HttpRequestExecutor"));
    harness.activate("xr-io-http-dependent-httpcore4.jar", "HttpCore4Plugin", "HttpCore4Request");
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
    HttpIOQuery call = onlyCall(request);
    assertEquals(url, call.httpQueryInfo.url);
    assertEquals(Integer.valueOf(202), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
  }

  @Test
  public void dynamoDbCallIsRecordedAsItsQuery() throws Exception {
    String url = "http://127.0.0.1:" + harness.port() + "/orders";
    RequestContext request = startRequest();
    try {
      // The DynamoDB call receives the same status and body as a plain get from the local server.
      assertEquals("202 [1,2,3]", harness.client("dynamoDbGetItem", url));
    } finally {
      CurrentSinks.stop(request);
    }
    // The HTTP call is carried inside the DynamoDB query, so exactly one query is recorded.
    List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
    assertEquals(1, queries.size());
    DynamoDBIOQuery call = (DynamoDBIOQuery) queries.get(0);
    // This id must match the one bound below, or the error is not attached.
    assertEquals("invocation-7", call.getRequestId());
    assertEquals(url, call.httpIOQuery.httpQueryInfo.url);
    // the client's error hook binds a service error to the query by the invocation id
    Exception error = new Exception("ResourceNotFoundException");
    // Binding works after the request is stopped, through the query already recorded.
    DynamoDBExceptionBinder.bindExceptionToQuery("invocation-7", error);
    // The query holds the very exception instance that was bound.
    assertSame(error, call.exception);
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
      // Stopped in finally so the request is closed before its calls are read, even when the
      // client fails.
      CurrentSinks.stop(request);
    }
    HttpIOQuery call = onlyCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }
}
