package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncRequestHandler;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bootstrap.DefaultEventQueue;
import com.talnolio.xrebel.bootstrap.StartupLogger;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.customprofiling.EntryPointNameResolver;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.logbook.LogBookCollector;
import com.talnolio.xrebel.logbook.LoggingBlacklist;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.reporting.StatisticsCache;
import com.talnolio.xrebel.reqint.ContainerStubs;
import com.talnolio.xrebel.reqint.RequestIntegrationImpl;
import com.talnolio.xrebel.reqint.info.RequestInfoManagerImpl;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextListener;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundleImpl;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.logbook.LogbookEventHandler;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.UpdatesResponse;
import com.talnolio.xrebel.sdk.request.NopInjectionSetup;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sql.JdbcProfilingTest;
import com.talnolio.xrebel.stats.BookmarkTracker;
import com.talnolio.xrebel.stats.ContextRecorder;
import com.talnolio.xrebel.stats.RequestContextListener2;
import com.talnolio.xrebel.stats.RequestListener2;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.traces.StackNodeFilterProvider;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The updates route the browser UI polls, behind the licence check (no licence is made): a
 * request runs through the request integration into the request bundle with an H2 query (loaded
 * through the JDBC plug-in's processors) and a log statement; the route answers the unlicensed way
 * (a placeholder with the request's id) and the wire its licensed branch builds for the request is
 * its URL, status, start, the query, the log line and the call tree of the query's stack; a request
 * with a method trace sends the recorded tree instead.
 */
public class UpdatesRouteTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void updatesRouteAnswersTheCollectedRequest() throws Exception {
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    // One worker thread; it is shut down at the end of the test.
    XRebelExecutorService executor = new XRebelExecutorService("updates", 1, conf);
    XRebelRequestBundleImpl bundle = new XRebelRequestBundleImpl(conf, executor, Optional.<RemoteEventService>absent());
    RequestInfoManagerImpl requestInfo = new RequestInfoManagerImpl(conf, new DataObfuscator(false),
        new RequestFinisher(bundle, Optional.<AsyncRequestListener>absent(), Optional.<RequestContextListener2>absent()),
        new DisabledWebappChecker(conf, new StartupLogger(null, ConsoleLoggerImpl.getInstance()), null),
        new RequestContextListeners(Collections.<RequestContextListener>emptySet()));
    RequestIntegrationImpl integration = new RequestIntegrationImpl(conf, requestInfo, new NopInjectionSetup(),
        Collections.<RequestListener>singleton(requestInfo), null);
    LogbookEventHandler logbook = new LogbookEventHandler(conf, new LoggingBlacklist(conf, new SystemClassLoaderAgentResourceLoader()),
        Optional.<StatisticsCache>absent());
    // The connection comes from an H2 driver whose classes went through the JDBC plug-in's
    // processors, so the query is recorded.
    Connection h2 = JdbcProfilingTest.instrumentedH2().connect("jdbc:h2:mem:a12", new Properties());
    XrServletContext context = ContainerStubs.stub(XrServletContext.class, new HashMap<String, Object>());

    // GET http://localhost:8080/app/hello (ContainerStubs) runs a query and logs a line
    Map<String, Object> response = new HashMap<String, Object>();
    // The response stub stores the interceptor the container processors install under
    // "interceptor" in this map.
    integration.fireRawRequest(context, ContainerStubs.stub(XrHttpServletRequest.class, new HashMap<String, Object>()),
        ContainerStubs.stub(XrHttpServletResponse.class, response));
    // The status is set through the interceptor so that it is recorded, appearing as responseCode
    // 200 on the wire.
    try {
      // the application sets the status on the response the container processors intercept
      ((HttpServletResponseInterceptor) response.get("interceptor")).setStatus(200, null);
      ResultSet rows = h2.createStatement().executeQuery("SELECT 42 AS answer");
      rows.next();
      // The statement keeps its {} placeholder unformatted, which the wire shows as "answer is
      // {}".
      logbook.notifySlf4j(LogEntryData.LogLevel.INFO, "answer is {}", rows.getInt(1));
    } finally {
      // Ending the request in finally hands it to the bundle even if the query fails; get(0) below
      // relies on that.
      integration.fireRequestFinally(context);
      h2.close();
    }
    RequestContext request = bundle.getRequests(null).get(0);

    RequestDataConverter converter = converter(conf);
    // Every boolean check on this proxy answers false, which drives the route down its unlicensed
    // branch.
    LicenseManager unlicensed = Unlicensed.stub(LicenseManager.class);
    UpdatesRoute route = new UpdatesRoute(bundle, new DefaultEventQueue(), new StatsManager(new UserRootPreferences()), unlicensed,
        converter, new XRebelRuntimeInfo(), Optional.<ContextRecorder>absent(), Optional.<RequestListener2>absent(),
        Optional.<BookmarkTracker>absent(), Optional.<RemoteEventServiceClient>absent());

    String answer = json(route.handle(context, ContainerStubs.stub(XrHttpIntegrationRequest.class, new HashMap<String, Object>()), new PathInfo()));
    executor.getExecutor().shutdownNow();
    // The unlicensed answer carries only the request's id, none of its collected data.
    assertTrue(answer, answer.contains("\"id\":\"" + request.requestData.requestId + "\""));
    assertFalse(answer, answer.contains("SELECT 42"));

    // what the licensed branch answers for the request
    String wire = json(WebResponse.ofJson(new UpdatesResponse(Collections.singletonList(converter.buildRequestData(request)),
        Collections.emptyList(), request.requestData.requestId)));
    assertTrue(wire, wire.contains("\"url\":\"/app/hello\""));
    assertTrue(wire, wire.contains("\"responseCode\":200"));
    assertTrue(wire, wire.contains("\"start\":" + request.requestData.start));
    assertTrue(wire, wire.contains("\"query\":\"SELECT 42 AS answer\",\"driverName\":\"h2\""));
    // one statement logged, counted once
    assertTrue(wire, wire.contains("\"logData\":{\"totalCount\":1,\"logs\":[{\"level\":\"INFO\",\"statement\":\"answer is {}\""));
    // the call tree of the query's stack (no method trace ran), down to H2's statement
    assertTrue(wire, wire.contains("\"packageName\":\"org.h2.jdbc\",\"className\":\"JdbcStatement\",\"methodName\":\"executeQuery\""));
  }

  @Test
  public void tracedRequestSendsItsMethodTree() throws Exception {
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    XRebelExecutorService executor = new XRebelExecutorService("updates-trace", 1, conf);
    TraceLog traceLog = new TraceLog(new TracesConfiguration(conf), new Reporting() {
      public void enqueue(MixpanelEvent event) {
      }

      public List<MixpanelEvent> pollAll() {
        return Collections.emptyList();
      }
    }, executor);
    final RequestContext request = RequestContext.createHttpRequestContext("GET", "/shop", "/shop", "127.0.0.1", 8080, "junit", "text/html", 0, false, null);
    // Making the request current lets the trace record into it; stop in finally clears it even if
    // tracing throws.
    CurrentSinks.start(ContextType.HTTP, () -> request);
    try {
      traceLog.startTrace(request, new RootMethodInfo("com.example.ShopServlet.service", "ShopServlet.java"));
      traceLog.stopTrace();
    } finally {
      CurrentSinks.stop(request);
    }
    try {
      // the tree the trace recorded (its root method, shown), not one built from query stacks
      String wire = json(WebResponse.ofJson(converter(conf).buildRequestData(request)));
      // The root method name splits at its last dots into package, class and method.
      assertTrue(wire, wire.contains("\"traces\":[{\"packageName\":\"com.example\",\"className\":\"ShopServlet\",\"methodName\":\"service\""));
      assertTrue(wire, wire.contains("\"hidden\":false"));
    } finally {
      executor.getExecutor().shutdownNow();
    }
  }

  /** The request converter over the collaborators WebUiModule binds (the SQL converter of the IO converters). */
  private static RequestDataConverter converter(RebelConfiguration conf) {
    // The IO manager comes from the shared test injector; only the SQL converter is registered, so
    // only SQL queries convert.
    return new RequestDataConverter(AgentTestInjector.get().getInstance(IOManager.class),
        new StackNodeFilterProvider(), new LogBookCollector(), new IOProtocolConverter(Collections.<IOQueryConverter>singleton(new SqlDBIOEventConverter())),
        new AsyncTaskConverterRegistry(Collections.<AsyncTaskConverter>emptySet()), new IoStackConverter(), new StackNodeConverter(),
        new LogEntryConverter(), new XRebelRuntimeInfo(), conf, new EntryPointFactory(Optional.<EntryPointNameResolver>absent()),
        Optional.<AsyncRequestHandler>absent(), Optional.of(new TracesConfiguration(conf)), Optional.of(new ThrowableCollector()),
        Optional.of(new ThrowableDataConverter()));
  }

  /** The licensing with no licence: every check answers false (interfaces along the way likewise). */
  private static class Unlicensed implements InvocationHandler {
    static <T> T stub(Class<T> type) {
      // The proxy is defined in the interface's own class loader, so the interface resolves there.
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Unlicensed()));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      Class<?> type = method.getReturnType();
      // A boolean answers false and an interface answers another proxy, so chained calls stay
      // stubbed; anything else answers null, so no method returning another primitive may be
      // called.
      return type == boolean.class ? Boolean.FALSE : type.isInterface() ? stub(type) : null;
    }
  }

  private static String json(WebResponse response) throws Exception {
    Map<String, Object> written = new HashMap<String, Object>();
    // The response stub stores the written body under "body".
    response.writeToServer(ContainerStubs.stub(XrHttpServerResponse.class, written), new PathInfo());
    return (String) written.get("body");
  }
}
