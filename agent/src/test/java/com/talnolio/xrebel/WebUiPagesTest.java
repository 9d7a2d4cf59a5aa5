package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.bootstrap.NoOpEventListener;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.licensing.LicensingPlugin;
import com.talnolio.xrebel.licensing.LicensingServiceImpl;
import com.talnolio.xrebel.licensing.OnlineRegistrationClient;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.ConfigContributor;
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

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The browser UI as the agent serves it, behind the licence check (no licence is made): the
 * {@code <ctx>/xrebel} page served by the resources route for the current request, the toolbar
 * injected into an HTML page of an application on embedded Jetty while the response is written,
 * the licensing route's registration page and refusal of an activation, and the settings and
 * sharing routes storing what the UI posts.
 */
public class WebUiPagesTest {

  /** The pages as shipped in the agent's resources (read from the source tree). */
  private static final File WEB_RESOURCES = new File("../014_talnolio/src/main/resources/com/talnolio/xrebel/web-resources");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Stays null until unlicensedAgent runs; restoreLicensingFlag writes the flag back only in tests
   * that read it first.
   */
  private Boolean licensingInitialisedBefore;

  private RebelConfiguration configuration() throws Exception {
    return configuration(new Properties());
  }

  private RebelConfiguration configuration(Properties props) throws Exception {
    // Pages are read from the source tree, so this relative path holds only when the working
    // directory is the agent module.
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

    // An ordinary request is not answered by the agent itself, so the result is false; it still
    // becomes the current request that the next line reads.
    assertFalse(integration.fireRawRequest(context, request, response));
    String requestId = String.valueOf(requestInfo.getCurrentRequest(RequestData.class).requestId);
    // <ctx>/xrebel is routed as resources/xrebel.html (UsageRequestRouter)
    PathInfo path = new PathInfo("xrebel.html");
    WebResponse page = new ResourceHandler(requestInfo, locator, new IndexPageRenderer(conf, locator)).handle(context, request, path);
    page.writeToServer(ContainerStubs.stub(XrHttpServerResponse.class, written), path);
    // The request is ended only after the page has been written, because the page shows the
    // current request's id.
    integration.fireRequestFinally(context);

    assertEquals("text/html", page.contentType);
    String html = (String) written.get("body");
    // The id has to appear as the whole text of an element, between ">" and "<".
    assertTrue(html.contains(">" + requestId + "<"));
    // the page calls the API routes under the prefix that UsageRequestRouter routes
    assertTrue(html.contains("\"a65f4bf22bdd793dca6963ffe7fa0c62\""));
    // No unexpanded template placeholder may remain in the rendered page.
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

    // Classes with these prefixes are loaded through the instrumented container rather than the
    // test's class loader, so the patches apply to them.
    Class<?> app = container.load(JettyHelloApp.class.getName(), "org.eclipse.jetty.", "javax.servlet.", JettyHelloApp.class.getName());
    // start and stop are called reflectively because the app class belongs to the container's
    // class loader, not the test's.
    int port = (Integer) app.getMethod("start").invoke(null);
    String html;
    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/page").openConnection();
    // The app is stopped even when the status check fails, so its port and threads do not outlive
    // the test.
    try {
      assertEquals(200, connection.getResponseCode());
      html = read(connection.getInputStream());
    } finally {
      app.getMethod("stop").invoke(null);
    }

    // The headers are still available after stop, because HttpURLConnection has read them when
    // getResponseCode returned.
    assertEquals("00000000-0000-0000-0000-000000000000", connection.getHeaderField("X-xr-bookmark"));
    // Content-Length has to match the body after injection, so the length sent is that of the
    // enlarged page.
    assertEquals(html.getBytes(StandardCharsets.UTF_8).length, connection.getContentLength());
    assertTrue(html.startsWith("<html><body><p>Hello</p>"));
    assertTrue(html.endsWith("</body></html>"));
    assertTrue(html.contains("id=\"profiler-toolbar\""));
    // The toolbar sits before the closing body tag, and the application's own markup stays intact
    // around it.
    assertTrue(html.indexOf("profiler-toolbar") < html.indexOf("</body>"));
  }

  @Test
  public void licensingRouteOffersRegistrationAndRefusesAnActivationWithoutALicence() throws Exception {
    // the registration backend stand-in on this machine: it answers the availability ping only
    HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/registration", exchange -> {
      // A length of -1 sends the status with no response body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    backend.start();
    try {
      Properties props = new Properties();
      props.setProperty("xrebel.licensing.backend_url", "http://127.0.0.1:" + backend.getAddress().getPort() + "/registration");
      // Bounds how long the licensing waits on the local server.
      props.setProperty("xrebel.licensing.timeout_ms", "2000");
      RebelConfiguration conf = configuration(props);
      // unlicensedAgent records the static flag before building the licensing, so the @After
      // method can put it back.
      LicenseManager licenseManager = unlicensedAgent(conf);
      ResourceLocator locator = new ResourceLocator(conf);
      LicensingHandler licensing = new LicensingHandler(licenseManager,
          new ResourceHandler(requestInfo(conf), locator, new IndexPageRenderer(conf, locator)),
          new OnlineRegistrationClient(conf, new XRebelRuntimeInfo(), licenseManager), conf);
      XrServletContext context = ContainerStubs.stub(XrServletContext.class, new HashMap<String, Object>());

      // <ctx>/xrebel/licensing/start: unlicensed with the backend up gives the registration page
      PathInfo start = new PathInfo("start");
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      licensing.handle(context, ContainerStubs.stub(XrHttpServletRequest.class, new HashMap<String, Object>()), start)
          .writeToServlet(servletResponse(page));
      // The registration form is shown because the status is unlicensed and the backend answered.
      assertTrue(page.toString("UTF-8").contains("<form method=\"POST\" action=\"register\">"));

      // the activate form posts multipart/form-data; a token that is no licence is refused
      String boundary = "b0undary";
      // Parts are separated by CRLF, with a blank line before each value, and the closing boundary
      // ends with "--", as multipart/form-data requires.
      String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"licenseType\"\r\n\r\ntoken\r\n"
          + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"licenseToken\"\r\n\r\nnot-a-licence\r\n"
          + "--" + boundary + "--\r\n";
      try {
        licensing.handle(context, post("multipart/form-data; boundary=" + boundary, body), new PathInfo("activate"));
        fail("activation without a licence must be refused");
      } catch (XRex refused) {
        // the token reached the licensing (a form that failed to parse would be INVALID_FILE)
        assertEquals(com.talnolio.xrebel.licensing.LicenseException.ErrorCode.INVALID_KEY_STRING,
            ((com.talnolio.xrebel.licensing.LicenseActivationException) refused.getCause()).getErrorCode());
      }
      // A refused activation leaves the status UNLICENSED.
      assertEquals(License.LicenseStatus.UNLICENSED, licenseManager.getStatus());
    } finally {
      backend.stop(0);
    }
  }

  @Test
  public void settingsAndSharingRoutesStoreWhatTheUiPosts() throws Exception {
    RebelConfiguration conf = configuration();
    SettingsManager settings = SettingsManager.create(conf);
    // A one-element array, so the anonymous contributor can increment the count.
    final int[] reloads = {0};
    ConfigContributor thresholds = new ConfigContributor() {
      @Override
      public void loadThresholds() {
        reloads[0]++;
      }
    };
    XrServletContext context = ContainerStubs.stub(XrServletContext.class, new HashMap<String, Object>());

    WebResponse saved = new SettingsHandler(settings, new BackendUrlProvider(conf), Collections.singleton(thresholds))
        .handle(context, post("application/json", "{\"menuOpen\":true}"), new PathInfo("global"));
    assertEquals(200, saved.status);
    assertEquals(Boolean.TRUE, settings.getUserSettings().globalSettings.get("menuOpen"));
    // Saving the global settings reloads the thresholds once per contributor; one contributor here
    // gives 1.
    assertEquals(1, reloads[0]);

    // The body is empty; the parameters come from withParameters instead.
    XrHttpServletRequest share = post("application/x-www-form-urlencoded", "");
    Map<String, String> params = new HashMap<String, String>();
    params.put("page", "requests");
    params.put("url", "http://127.0.0.1/shared/1");
    WebResponse shared = new SharesHandler(conf).handle(context, withParameters(share, params), new PathInfo());
    assertEquals(201, shared.status);
    // Each share is stored in xrebel-hub-shares.txt under the hub directory as the page and URL
    // separated by a tab.
    String stored = new String(java.nio.file.Files.readAllBytes(new File(conf.hubDirectory, "xrebel-hub-shares.txt").toPath()), StandardCharsets.UTF_8);
    assertTrue(stored, stored.contains("requests\thttp://127.0.0.1/shared/1"));
  }

  private static XrHttpServletRequest withParameters(final XrHttpServletRequest request, final Map<String, String> params) {
    return (XrHttpServletRequest) Proxy.newProxyInstance(XrHttpServletRequest.class.getClassLoader(),
        new Class<?>[] {XrHttpServletRequest.class}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // Only getParameter is answered from the map, and an unknown name gives null; every
            // other call goes to the wrapped request.
            return method.getName().equals("getParameter") ? params.get(args[0]) : method.invoke(request, args);
          }
        });
  }

  /** The licensing's initialised flag is static (one licensing per agent): put back as it was. */
  @After
  public void restoreLicensingFlag() throws Exception {
    // Null means this test never read the flag, so it is left as it is.
    if (licensingInitialisedBefore != null) {
      licensingInitialisedFlag().set(licensingInitialisedBefore);
    }
  }

  private static AtomicBoolean licensingInitialisedFlag() throws Exception {
    Field flag = LicensingServiceImpl.class.getDeclaredField("initialized");
    flag.setAccessible(true);
    return (AtomicBoolean) flag.get(null);
  }

  /** The licensing plug-in over the bindings the agent's runtime makes; no licence anywhere. */
  private LicenseManager unlicensedAgent(final RebelConfiguration conf) throws Exception {
    // Read before the licensing is built, because initialize sets the flag.
    licensingInitialisedBefore = licensingInitialisedFlag().get();
    LicenseManager licenseManager = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(XRebelRuntime.class).toInstance(new XRebelRuntimeInfo());
        bind(com.talnolio.xrebel.sdk.XRebelRuntime.class).toInstance(new ProductRuntime());
        bind(EventSink.class).toInstance(new NoOpEventListener());
        bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 1, conf));
        bind(UserSettings.class).toInstance(UserSettingsManager.create(conf).getSettings());
      }
    }, new LicensingPlugin()).getInstance(LicenseManager.class);
    if (licenseManager.isInitialized()) {
      // the initialised flag is static (one licensing per agent) and another test in this JVM has set it
      licenseManager.getLicensing().start();
    } else {
      // This is the first licensing in the JVM; initialize sets the static flag.
      licenseManager.initialize();
    }
    return licenseManager;
  }

  /** A servlet response as the container processors present it (the page is copied to its output stream). */
  public interface ServletResponseWithStream extends XrHttpServletResponse {
    OutputStream getOutputStream();
  }

  private static XrHttpServletResponse servletResponse(final OutputStream out) {
    return (XrHttpServletResponse) Proxy.newProxyInstance(ServletResponseWithStream.class.getClassLoader(),
        new Class<?>[] {ServletResponseWithStream.class}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            // Only getOutputStream is answered; every other method returns null, so calling one
            // with a primitive return type throws NullPointerException.
            return method.getName().equals("getOutputStream") ? out : null;
          }
        });
  }

  /** A POST request with the given body, as the container processors present it. */
  private static XrHttpServletRequest post(final String contentType, final String body) {
    return (XrHttpServletRequest) Proxy.newProxyInstance(XrHttpServletRequest.class.getClassLoader(),
        new Class<?>[] {XrHttpServletRequest.class}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getMethod")) {
              return "POST";
            } else if (name.equals("getContentType")) {
              return contentType;
            } else if (name.equals("getContentLength")) {
              // The character count equals the byte count only because the body is ASCII, read as
              // ISO-8859-1.
              return body.length();
            } else if (name.equals("getCharacterEncoding")) {
              return "ISO-8859-1";
            } else if (name.equals("getReader")) {
              // Each call gets a new reader that starts at the beginning of the body.
              return new BufferedReader(new StringReader(body));
            }
            return null;
          }
        });
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // Reads until end of stream; the stream is closed only after a complete read.
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    // Decoded as UTF-8, the same encoding used to compare the length with Content-Length.
    return out.toString("UTF-8");
  }

  private static DisabledWebappChecker webapps(RebelConfiguration conf) {
    return new DisabledWebappChecker(conf, new StartupLogger(null, ConsoleLoggerImpl.getInstance()), null);
  }

  private static RequestInfoManagerImpl requestInfo(RebelConfiguration conf) {
    // The collector discards finished requests; these tests check only what is written to the
    // response.
    return new RequestInfoManagerImpl(conf, new DataObfuscator(false),
        new RequestFinisher(new FinishedRequestCollector() {
          @Override
          public void submit(RequestContext ctx) {
          }
        }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
        webapps(conf), new RequestContextListeners(Collections.<RequestContextListener>emptySet()));
  }
}
