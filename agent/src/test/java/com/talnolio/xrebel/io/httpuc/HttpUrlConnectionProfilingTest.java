package com.talnolio.xrebel.io.httpuc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A5 for HttpURLConnection. The JDK's own HttpURLConnection can only be rewritten through the JVM's
 * Instrumentation, which a test JVM does not have, so this test drives the plug-in's collector
 * (HttpucCollector, bound by HttpucBindingModule) at the points where HttpUrlConnectionInstrumentor and
 * HttpucInputStreamInstrumentor call it, on a real connection to a local server. No licence is made.
 */
public class HttpUrlConnectionProfilingTest {

  private static HttpServer server;
  private static HttpucCollector collector;
  private static Field responses;

  @BeforeClass
  public static void startServer() throws Exception {
    responses = Class.forName("sun.net.www.protocol.http.HttpURLConnection").getDeclaredField("responses");
    Assume.assumeTrue("java.base opened (surefire argLine)", responses.trySetAccessible());
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/orders", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "[1,2,3]".getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(201, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    collector = AgentTestInjector.get().getInstance(HttpucCollector.class);
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void callRecordsUrlStatusAndTime() throws Exception {
    URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/orders?page=2");
    RequestContext request = startRequest();
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      collector.initWrapper(connection);                                  // constructor
      collector.startRequest(connection);                                 // plainConnect
      InputStream in = connection.getInputStream();
      collector.interceptResponseHeaders(connection, responses.get(connection)); // getInputStream0
      byte[] buf = new byte[64];
      for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
        collector.interceptResponseBody(connection, buf, 0, n);           // HttpInputStream.read
      }
      in.close();
      collector.finishRequest(connection);                                // HttpInputStream.close
    } finally {
      CurrentSinks.stop(request);
    }

    HttpIOQuery call = onlyCall(request);
    assertEquals("GET " + url.toExternalForm().replace("?page=2", ""), call.title);
    assertEquals(Integer.valueOf(201), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
    assertEquals(url.toExternalForm(), call.httpQueryInfo.url);
  }

  @Test
  public void refusedConnectionRecordsTheFailure() throws Exception {
    ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    int port = closed.getLocalPort();
    closed.close();
    RequestContext request = startRequest();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/orders").openConnection();
      collector.initWrapper(connection);
      collector.startRequest(connection);
      try {
        connection.connect();
        fail("nothing listens on port " + port);
      } catch (IOException e) {
        collector.registerError(connection, e);                           // plainConnect's catch
      }
    } finally {
      CurrentSinks.stop(request);
    }

    HttpIOQuery call = onlyCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }

  private static RequestContext startRequest() {
    RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      public RequestContext get() {
        return RequestContext.createHttpRequestContext("GET", "/shop", null, "127.0.0.1", 40000, "http://127.0.0.1/shop", null, 0, false, null);
      }
    });
    assertNotNull(request);
    return request;
  }

  private static HttpIOQuery onlyCall(RequestContext request) {
    HttpIOQuery found = null;
    for (IOQuery query : request.getElements(IOQuery.class)) {
      if (query instanceof HttpIOQuery) {
        assertEquals("one call recorded", null, found);
        found = (HttpIOQuery) query;
      }
    }
    assertNotNull("no HTTP call recorded in " + request.getElements(IOQuery.class), found);
    return found;
  }
}
