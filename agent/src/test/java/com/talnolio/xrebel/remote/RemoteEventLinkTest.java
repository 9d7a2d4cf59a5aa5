package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.DisabledWebappChecker;
import com.talnolio.xrebel.PreferencesProvider;
import com.talnolio.xrebel.SettingsManager;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.XRebelRuntimeInfo;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.collect.Multimap;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.Injector;
import com.talnolio.xrebel.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.reqint.InstrumentedContainer;
import com.talnolio.xrebel.reqint.JettyHelloApp;
import com.talnolio.xrebel.reqint.RequestIntegrationImpl;
import com.talnolio.xrebel.reqint.XrServletCoreModule;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.reqint.jetty.JettyPatcher;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.HttpCommonPlugin;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;
import com.talnolio.xrebel.sdk.protocol.LogData;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.remote.RemoteEventServiceUtils;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.stats.IOQueryListener2;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import static com.talnolio.xrebel.HttpModuleTestHarness.onlyCall;
import static com.talnolio.xrebel.HttpModuleTestHarness.startRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A call from one profiled request to another application is linked. The calling request makes an
 * HttpURLConnection call, driven at the points where HttpUrlConnectionInstrumentor calls RemoteEventServiceUtils and
 * HttpucCollector, to a servlet on Jetty whose requests the agent's request integration profiles (as in
 * ContainerRequestProfilingTest), with the remote events plug-in as the agent binds it. The call carries the caller's
 * event id, the receiving request is linked to the caller, its id comes back in the answer, and the caller's context
 * holds a remote event whose data is the receiving request's. Both applications run in this JVM, so the data comes
 * through RemoteUpdateFetcher's same-JVM path; from another JVM it comes through the licence-checked internalUpdates
 * route. No licence is made.
 */
public class RemoteEventLinkTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Container threads add to these lists while the test thread reads them.
   */
  private final List<RequestContext> served = new CopyOnWriteArrayList<RequestContext>();
  private final List<RequestContext> queued = new CopyOnWriteArrayList<RequestContext>();
  /**
   * The integration, the HttpCollector instance and the RemoteEventServiceUtils instance are
   * process-wide statics. They are saved here and put back in restore.
   */
  private final RequestIntegration previousIntegration = RequestIntegrationFactory.getInstance();
  private final Object previousHttpCollector = staticInstance(HttpCollector.class, null, false);
  private final Object previousRemoteUtils = staticInstance(RemoteEventServiceUtils.class, null, false);
  /**
   * A preferences node of the test's own, removed after each test.
   */
  private final Preferences stats = Preferences.userRoot().node("remote-event-link-test");

  @After
  public void restore() throws Exception {
    // Constructing the factory installs an integration, as further down; here it puts back the one
    // saved beforehand.
    new RequestIntegrationFactory(previousIntegration);
    staticInstance(HttpCollector.class, previousHttpCollector, true);
    staticInstance(RemoteEventServiceUtils.class, previousRemoteUtils, true);
    // Removing the node keeps stats written by the test out of the user preferences.
    stats.removeNode();
  }

  @Test
  public void callToAnotherProfiledApplicationIsLinked() throws Exception {
    Properties props = new Properties();
    // Injection is off here; the integration below also gets a NopInjectionSetup.
    props.setProperty("xrebel.injection", "false");
    final RebelConfiguration conf = new RebelConfiguration(props::getProperty, tmp.newFolder("metadata"));
    final XRebelRuntimeInfo runtime = new XRebelRuntimeInfo();
    // The runtime takes the configuration before it is bound.
    runtime.applyConfiguration(conf);
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        // what the agent's start binds
        bind(RebelConfiguration.class).toInstance(conf);
        bind(XRebelRuntime.class).toInstance(runtime);
        bind(SettingsManager.class).toInstance(SettingsManager.create(conf));
        bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 1, conf));
        bind(IOCollector.class).to(IOManager.class);
        bind(StackProvider.class).toInstance(new StackProvider() {
          public StackSnapshot getStackSnapshot() {
            return null;
          }
        });
        bind(PreferencesProvider.class).toInstance(new PreferencesProvider() {
          public Preferences getPreferences() {
            return stats;
          }
        });
        // the UI module binds its RequestDataConverter here; this one keeps the fields that link the requests
        bind(new TypeLiteral<RequestConverter<RequestDataWire>>() {}).toInstance(new RequestConverter<RequestDataWire>() {
          public RequestDataWire toProtocolObject(RequestContext c) {
            // The asserts compare the request id and the parent id, so both are kept. The other
            // fields are null or empty.
            return new RequestDataWire(c.requestData.start, c.requestData.startInNanos, null, new LogData(), null, null, null,
                c.requestData.requestId, 0, c.requestData.toSourceInfo(), false, false, null, null, null, null, c.remoteParentInfo.parentId);
          }
        });
        // These optional bindings are declared with no value, so the plug-ins find them absent.
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener.class);
        OptionalBinder.newOptionalBinder(binder(), ExceptionsReporting.class);
        OptionalBinder.newOptionalBinder(binder(), IOQueryListener2.class);
        OptionalBinder.newOptionalBinder(binder(), WebServiceCallListener.class);
      }
    }, new HttpCommonPlugin(), new RemoteEventsPlugin());

    // the receiving application: Jetty under the request integration, whose manager the injector completes
    InstrumentedContainer container = new InstrumentedContainer();
    // The servlet module and the Jetty patcher register with the container before the app's
    // classes are loaded through it.
    new XrServletCoreModule().initialize(container.services());
    new JettyPatcher().patch(conf, container.services());
    RequestFinisher finisher = new RequestFinisher(new FinishedRequestCollector() {
      @Override
      public void submit(RequestContext ctx) {
        queued.add(ctx);
      }
    }, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent());
    // The finisher collects into queued, and the context listener adds each stopped context to
    // served.
    RequestInfoManagerImpl requestInfo = new RequestInfoManagerImpl(conf, new DataObfuscator(false), finisher,
        new DisabledWebappChecker(conf, new StartupLogger(null, ConsoleLoggerImpl.getInstance()), null),
        new RequestContextListeners(Collections.<RequestContextListener>singleton(new RequestContextListener() {
          public void onContextStarted(RequestContext context, RootMethodInfo rootMethod) {
          }

          public void onContextStopped(RequestContext context) {
            served.add(context);
          }
        })));
    // The injector completes the members of the manager that its constructor does not set.
    injector.injectMembers(requestInfo);
    new RequestIntegrationFactory(new RequestIntegrationImpl(conf, requestInfo, new NopInjectionSetup(),
        Collections.<RequestListener>singleton(requestInfo), null));
    // The container loads the app, Jetty and the servlet classes itself, so the registered patches
    // apply to them.
    Class<?> app = container.load(JettyHelloApp.class.getName(), "org.eclipse.jetty.", "javax.servlet.", JettyHelloApp.class.getName());
    // start returns the port Jetty listens on.
    int port = (Integer) app.getMethod("start").invoke(null);

    HttpucCollector collector = injector.getInstance(HttpucCollector.class);
    // These are private header fields of the JDK's HttpURLConnection implementation, so they are
    // opened by reflection.
    Field requests = Class.forName("sun.net.www.protocol.http.HttpURLConnection").getDeclaredField("requests");
    Field responses = Class.forName("sun.net.www.protocol.http.HttpURLConnection").getDeclaredField("responses");
    requests.setAccessible(true);
    responses.setAccessible(true);
    RequestContext caller = startRequest();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/hello").openConnection();
      UUID id = collector.initWrapper(connection);                                   // constructor
      injector.getInstance(RemoteEventServiceUtils.class).beforeCall(connection, id); // constructor, remote events on
      collector.startRequest(connection);                                            // plainConnect
      // getInputStream sends the request and reads the answer. Both header fields are filled only
      // after it, so the two intercept calls come after it.
      InputStream in = connection.getInputStream();
      collector.interceptRequestHeaders(connection, requests.get(connection));      // writeRequests
      collector.interceptResponseHeaders(connection, responses.get(connection));    // getInputStream0
      // The body is read to the end before the stream is closed.
      while (in.read() != -1) {
      }
      in.close();
      collector.finishRequest(connection);                                           // HttpInputStream.close
      // the container finishes the request after the response is sent
      for (int i = 0; i < 50 && served.isEmpty(); i++) {
        Thread.sleep(100);
      }
    } finally {
      // The caller is stopped before its elements are read below.
      CurrentSinks.stop(caller);
      app.getMethod("stop").invoke(null);
    }

    RemoteEvent event = caller.getElements(RemoteEvent.class).iterator().next();
    List<RequestDataWire> remote = event.getRemoteContexts();
    RequestContext callee = served.get(0);
    // served holds the receiving request; the wait above made it non-empty unless 5 s passed.
    assertEquals("receiving request linked to the caller", caller.contextId, callee.remoteParentInfo.parentId);
    assertTrue("its caller is in this JVM, so it is shown under the caller only", queued.isEmpty());
    HttpIOQuery call = onlyCall(caller);
    assertEquals("the answer names the receiving request", callee.contextId, call.remoteContextId);
    assertEquals(1, remote.size());
    assertEquals(callee.requestData.requestId, remote.get(0).id);
    assertEquals(caller.contextId, remote.get(0).remoteParentContextId);
    RemoteEventService registry = injector.getInstance(RemoteEventService.class);
    // rootContexts is private, so it is read by reflection.
    Field roots = registry.getClass().getDeclaredField("rootContexts");
    roots.setAccessible(true);
    assertTrue("the receiving request is forgotten once its caller took it", ((Multimap<?, ?>) roots.get(registry)).isEmpty());
  }

  /**
   * Returns the static INSTANCE of owner and, when set is true, replaces it with value. Reflection
   * errors become IllegalStateException so field initializers can call this.
   */
  private static Object staticInstance(Class<?> owner, Object value, boolean set) {
    try {
      Field field = owner.getDeclaredField("INSTANCE");
      field.setAccessible(true);
      Object old = field.get(null);
      if (set) {
        field.set(null, value);
      }
      return old;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
