package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.reqint.ContainerStubs;
import com.talnolio.xrebel.reqint.InstrumentedContainer;
import com.talnolio.xrebel.reqint.JettyHelloApp;
import com.talnolio.xrebel.reqint.RequestIntegrationImpl;
import com.talnolio.xrebel.reqint.XrServletCoreModule;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.stats.RequestContextListener2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The browser UI pages as the agent serves them (no licence involved): the {@code <ctx>/xrebel} page
 * served by the resources route for the current request, and the toolbar injected into an HTML
 * page of an application on embedded Jetty while the response is written.
 */
public class WebUiPagesTest {

  /** The pages as shipped in the agent's resources (read from the source tree). */
  private static final File WEB_RESOURCES = new File("../014_talnolio/src/main/resources/com/talnolio/xrebel/web-resources");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RebelConfiguration configuration() throws Exception {
    Properties props = new Properties();
    props.setProperty("xrebel.web.resources_dir", WEB_RESOURCES.getAbsolutePath());
    return new RebelConfiguration(props::getProperty, tmp.getRoot());
  }

  @Test
  public void uiPageIsServedByTheResourcesRoute() throws Exception {
    RebelConfiguration conf = configuration();
    ResourceLocator locator = new ResourceLocator(conf);
    RequestInfoManagerImpl requestInfo = requestInfo(conf);
    RequestIntegrationImpl integration = new RequestIntegrationImpl(conf, requestInfo, new NopInjectionSetup(),
        Collections.<RequestListener>singleton(requestInfo), null);
    XrServletContext context = ContainerStubs.stub(XrServletContext.class, new HashMap<String, Object>());
    XrHttpServletRequest request = ContainerStubs.stub(XrHttpServletRequest.class, new HashMap<String, Object>());
    XrHttpServletResponse response = ContainerStubs.stub(XrHttpServletResponse.class, new HashMap<String, Object>());
    Map<String, Object> written = new HashMap<String, Object>();

    assertFalse(integration.fireRawRequest(context, request, response));
    String requestId = String.valueOf(requestInfo.getCurrentRequest(RequestData.class).requestId);
    // <ctx>/xrebel is routed as resources/xrebel.html (UsageRequestRouter)
    PathInfo path = new PathInfo("xrebel.html");
    WebResponse page = new ResourceHandler(requestInfo, locator, new IndexPageRenderer(conf, locator)).handle(context, request, path);
    page.writeToServer(ContainerStubs.stub(XrHttpServerResponse.class, written), path);
    integration.fireRequestFinally(context);

    assertEquals("text/html", page.contentType);
    String html = (String) written.get("body");
    assertTrue(html.contains(">" + requestId + "<"));
    // the page calls the API routes under the prefix that UsageRequestRouter routes
    assertTrue(html.contains("\"a65f4bf22bdd793dca6963ffe7fa0c62\""));
    assertFalse(html.contains("${"));
  }

  @Test
  public void toolbarIsInjectedIntoAnHtmlPageOfTheApplicationOnJetty() throws Exception {
    RebelConfiguration conf = configuration();
    ResourceLocator locator = new ResourceLocator(conf);
    InstrumentedContainer container = new InstrumentedContainer();
    new XrServletCoreModule().initialize(container.services());
    new JettyPatcher().patch(conf, container.services());
    DisabledWebappChecker webapps = webapps(conf);
    RequestInfoManagerImpl requestInfo = requestInfo(conf);
    XRebelRequestBundle noBookmarkYet = ContainerStubs.stub(XRebelRequestBundle.class, new HashMap<String, Object>());
    // the injection setup WebUiModule provides while injection is on
    BookmarkInjection injection = new BookmarkInjection(requestInfo, noBookmarkYet, conf,
        new InjectionHelper(noBookmarkYet, locator, new IndexPageRenderer(conf, locator)),
        new InjectionFilter(conf, new DataObfuscator(false), webapps));
    new RequestIntegrationFactory(new RequestIntegrationImpl(conf, requestInfo, injection,
        Collections.<RequestListener>singleton(requestInfo), null));

    Class<?> app = container.load(JettyHelloApp.class.getName(), "org.eclipse.jetty.", "javax.servlet.", JettyHelloApp.class.getName());
    int port = (Integer) app.getMethod("start").invoke(null);
    String html;
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/page").openConnection();
    try {
      assertEquals(200, connection.getResponseCode());
      html = read(connection.getInputStream());
    } finally {
      app.getMethod("stop").invoke(null);
    }

    assertEquals("00000000-0000-0000-0000-000000000000", connection.getHeaderField("X-xr-bookmark"));
    assertEquals(html.getBytes(StandardCharsets.UTF_8).length, connection.getContentLength());
    assertTrue(html.startsWith("<html><body><p>Hello</p>"));
    assertTrue(html.endsWith("</body></html>"));
    assertTrue(html.contains("id=\"xrebel-toolbar\""));
    assertTrue(html.indexOf("xrebel-toolbar") < html.indexOf("</body>"));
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

  private static DisabledWebappChecker webapps(RebelConfiguration conf) {
    return new DisabledWebappChecker(conf, new StartupLogger(null, ConsoleLoggerImpl.getInstance()), null);
  }

  private static RequestInfoManagerImpl requestInfo(RebelConfiguration conf) {
    return new RequestInfoManagerImpl(conf, new DataObfuscator(false),
        new RequestFinisher(new FinishedRequestCollector() {
          @Override
          public void submit(RequestContext ctx) {
          }
        }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
        webapps(conf), new RequestContextListeners(Collections.<RequestContextListener>emptySet()));
  }
}
