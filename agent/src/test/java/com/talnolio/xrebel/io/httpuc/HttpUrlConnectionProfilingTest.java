package com.talnolio.xrebel.io.httpuc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.AgentTestInjector;
import com.talnolio.xrebel.bundled.com.google.inject.Key;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Set;

import static com.talnolio.xrebel.HttpModuleTestHarness.onlyCall;
import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Profiling for HttpURLConnection. The JDK's own HttpURLConnection can only be rewritten through the JVM's
 * Instrumentation, which a test JVM does not have, so this test drives the plug-in's collector
 * (HttpucCollector, bound by HttpucBindingModule) at the points where HttpUrlConnectionInstrumentor and
 * HttpucInputStreamInstrumentor call it, on a real connection to a local server, and checks that the
 * instrumentors HttpucModule registers find their hook points in this JDK's classes. No licence is made.
 */
public class HttpUrlConnectionProfilingTest {

  private static HttpServer server;
  private static HttpucCollector collector;
  /**
   * This JDK-internal field holds the parsed response headers; the collector is given it where
   * getInputStream0 would pass it.
   */
  private static Field responses;

  @BeforeClass
  public static void startServer() throws Exception {
    responses = Class.forName("sun.net.www.protocol.http.HttpURLConnection").getDeclaredField("responses");
    // trySetAccessible returns false unless java.base is opened to the tests; the class is then
    // skipped instead of failing.
    Assume.assumeTrue("java.base opened (surefire argLine)", responses.trySetAccessible());
    // Port 0 picks any free port, which is read back when the URL is built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/orders", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        byte[] body = "[1,2,3]".getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // 201 differs from the usual 200, so the recorded code can only have come from this
        // response. The body is 7 bytes.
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
      // The collector is called in the order the instrumented connection would call it. Each call
      // finds the call record by the connection, so the same object is passed every time.
      collector.initWrapper(connection);                                  // constructor
      collector.startRequest(connection);                                 // plainConnect
      InputStream in = connection.getInputStream();
      collector.interceptResponseHeaders(connection, responses.get(connection)); // getInputStream0
      byte[] buf = new byte[64];
      // Every chunk is passed with its own length n. The loop ends when read returns -1 at end of
      // stream.
      for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
        collector.interceptResponseBody(connection, buf, 0, n);           // HttpInputStream.read
      }
      in.close();
      // The record is finished after the stream closes, just as the instrumented close does.
      collector.finishRequest(connection);                                // HttpInputStream.close
    } finally {
      // The request is stopped even when a step throws, so it does not remain the current one for
      // the next test.
      CurrentSinks.stop(request);
    }

    HttpIOQuery call = onlyCall(request);
    // The title drops the query string; the url field at 522 keeps it.
    assertEquals("GET " + url.toExternalForm().replace("?page=2", ""), call.title);
    assertEquals(Integer.valueOf(201), call.httpQueryInfo.responseCode);
    assertTrue("time measured", call.duration > 0);
    assertEquals(url.toExternalForm(), call.httpQueryInfo.url);
  }

  @Test
  public void refusedConnectionRecordsTheFailure() throws Exception {
    // The socket is bound and closed again to obtain a local port with nothing listening, so
    // connect must fail.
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
        // The error is given the same connection that startRequest opened, so it lands on that
        // call.
        collector.registerError(connection, e);                           // plainConnect's catch
      }
    } finally {
      CurrentSinks.stop(request);
    }

    HttpIOQuery call = onlyCall(request);
    assertNotNull(call.exception);
    assertEquals("Connection error", call.httpQueryInfo.responseMessage);
  }

  @Test
  public void moduleInstrumentsThisJdksHttpUrlConnection() throws Exception {
    final java.util.Map<Class<?>, BytecodeProcessor> hooks = new java.util.HashMap<Class<?>, BytecodeProcessor>();
    // The proxy only records addBoottimeCBP. Every other method returns null, so any other method
    // the module calls must return void or an object.
    BoottimeServices services = (BoottimeServices) Proxy.newProxyInstance(BoottimeServices.class.getClassLoader(),
        new Class<?>[] {BoottimeServices.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("addBoottimeCBP")) {
              hooks.put((Class<?>) args[0], (BytecodeProcessor) args[1]);
            }
            return null;
          }
        });
    for (CoreModule module : AgentTestInjector.get().getInstance(Key.get(new TypeLiteral<Set<CoreModule>>() {}))) {
      if (module instanceof HttpucModule) {
        module.initialize(services);
      }
    }
    // One hook per JDK class: the connection, its input stream and its streaming output stream.
    assertEquals("HttpURLConnection, its input and its streaming output stream", 3, hooks.size());
    for (java.util.Map.Entry<Class<?>, BytecodeProcessor> hook : hooks.entrySet()) {
      String name = hook.getKey().getName().replace('.', '/');
      // JDK classes are read through the system class loader's resources, as they cannot be
      // rewritten through Instrumentation in this JVM.
      InputStream in = ClassLoader.getSystemResourceAsStream(name + ".class");
      byte[] bytes = new byte[in.available()];
      new java.io.DataInputStream(in).readFully(bytes);
      in.close();
      // The loader is null, as for classes of the boot class path; a null result means the hook
      // points were not found.
      assertNotNull("hook points found in " + name, hook.getValue().process(null, name, bytes));
    }
  }
}
