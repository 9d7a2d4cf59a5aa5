package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.DisabledWebappChecker;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.reqint.catalina.CatalinaPatcher;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.reqint.mappings.servlet.ServletMappingDiscoveryModule;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.stats.RequestContextListener2;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Web requests profiled in the servlet container (behind the licence check): the container and
 * the servlet API are loaded through the processors that its patcher, XrServletCoreModule and the
 * servlet mapping discoverer register, the request integration is wired as its plug-in binds it,
 * and a real HTTP request to a servlet reaches the collector with its URL, status and time (on Jetty
 * also its servlet mapping; on Tomcat the servlet sees the request facade, which no processor makes
 * an Xr request, so the servlet discoverer, off by default, records nothing there).
 */
public class ContainerRequestProfilingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The collector is called on the container's request thread while the test thread polls and
   * reads this list, so it must be a thread-safe list.
   */
  private final List<RequestContext> submitted = new CopyOnWriteArrayList<RequestContext>();
  private final InstrumentedContainer container = new InstrumentedContainer();
  private RebelConfiguration conf;

  @Before
  public void wireRequestIntegration() throws Exception {
    Properties props = new Properties();
    // Keeps the response body exactly as the servlet writes it, since get() compares it to
    // "hello".
    props.setProperty("xrebel.injection", "false");
    conf = new RebelConfiguration(props::getProperty, tmp.newFolder("metadata"));
    // Processors only act when the instrumenting loader defines a class, so every module and
    // patcher must register before container.load is called.
    new XrServletCoreModule().initialize(container.services());
    new ServletMappingDiscoveryModule().initialize(container.services());

    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      @Override
      public void submit(RequestContext ctx) {
        submitted.add(ctx);
      }
    }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent());
    RequestInfoManagerImpl requestInfo = new RequestInfoManagerImpl(conf, new DataObfuscator(false), finisher,
        new DisabledWebappChecker(conf, new StartupLogger(null, ConsoleLoggerImpl.getInstance()), null),
        new RequestContextListeners(Collections.<RequestContextListener>emptySet()));
    // Only the construction matters here; it binds the integration as the plug-in does, and the
    // instance is not kept.
    new RequestIntegrationFactory(new RequestIntegrationImpl(conf, requestInfo, new NopInjectionSetup(),
        Collections.<RequestListener>singleton(requestInfo), null));
  }

  @Test
  public void requestToJettyIsCollected() throws Exception {
    // Must run before load: a class already defined by the loader is never processed again.
    new JettyPatcher().patch(conf, container.services());
    // The app class is instrumented too, so it is defined by the same loader and links to the
    // processed Jetty and servlet classes rather than the parent's copies.
    Class<?> app = container.load(JettyHelloApp.class.getName(), "org.eclipse.jetty.", "javax.servlet.", JettyHelloApp.class.getName());

    // start returns the port the OS chose for the connector.
    int port = (Integer) app.getMethod("start").invoke(null);
    try {
      get(port);
    } finally {
      app.getMethod("stop").invoke(null);
    }
    HttpRequestData data = assertCollected();
    // Only Jetty is checked for a mapping; on Tomcat the servlet sees the request facade, so no
    // servlet mapping is recorded.
    assertEquals("/hello", ((HttpMappingInfo) data.mappings.getLast()).pathMapping);
  }

  @Test
  public void requestToTomcatIsCollected() throws Exception {
    new CatalinaPatcher().patch(conf, container.services());
    Class<?> app = container.load(TomcatHelloApp.class.getName(), "org.apache.catalina.", "org.apache.coyote.", "org.apache.tomcat.",
        "org.apache.naming.", "org.apache.juli.", "javax.servlet.", TomcatHelloApp.class.getName());

    int port = (Integer) app.getMethod("start", java.io.File.class).invoke(null, tmp.newFolder("tomcat"));
    try {
      get(port);
    } finally {
      app.getMethod("stop").invoke(null);
    }
    assertCollected();
  }

  private void get(int port) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/hello").openConnection();
    assertEquals(201, connection.getResponseCode());
    assertEquals("hello", read(connection.getInputStream()));
    // the container finishes the request after the response is sent
    for (int i = 0; i < 50 && submitted.isEmpty(); i++) {
      Thread.sleep(100);
    }
  }

  private HttpRequestData assertCollected() {
    // Exactly one context per test; it must be the request to /app/hello.
    assertEquals(1, submitted.size());
    HttpRequestData data = (HttpRequestData) submitted.get(0).requestData;
    assertEquals("GET", data.method);
    assertEquals("/app/hello", data.url);
    // 201 rather than the default 200, so the status is shown to come from the servlet's response.
    assertEquals(Integer.valueOf(201), data.responseStatusCode);
    assertTrue(data.end >= data.start);
    return data;
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toString("UTF-8");
  }
}
