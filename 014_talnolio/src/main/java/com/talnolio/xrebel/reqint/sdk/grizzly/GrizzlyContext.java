/*
 * Connects a Grizzly HTTP server to the request integration through one shared context object and
 * per-call request wrappers. startTrace and stopTrace bracket a handler call. startTrace enters
 * the counting monitor and fires the raw-request and before-request events. stopTrace fires the
 * finally event and exits the monitor without checking anything, so it belongs only after a
 * startTrace that returned true. handleRawRequest starts no trace and forwards only requests whose
 * URI marks them as addressed to the tool. disable() turns both paths off for the rest of the
 * process.
 */
package com.talnolio.xrebel.reqint.sdk.grizzly;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.CountingMonitor;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GrizzlyContext implements XrServletContext {

  /**
   * Set only by disable(); startTrace and isXrebelRequest both check it.
   */
  private static boolean DISABLED;
  private static CountingMonitor monitor = new CountingMonitor();
  /**
   * One instance is passed to every event, so attributes stored through it are shared by all
   * Grizzly requests.
   */
  private static GrizzlyContext context = new GrizzlyContext();

  private final Map<String, Object> attributes =
      Collections.synchronizedMap(new HashMap<String, Object>());
  /**
   * Looked up once, on the class of the first request checked, and reused for every later request.
   */
  private static Method getRequestUriMethod;
  private static Logger log = LoggerFactory.getLogger("Grizzly");

  /**
   * Handles the raw request only when it is addressed to XRebel itself.
   * Unlike {@link #startTrace(String, Object, Object)}, no trace is started.
   */
  public static boolean handleRawRequest(Object request, Object response) {
    if (! isXrebelRequest(request)) {
      return false;
    }
    return RequestIntegrationFactory.getInstance().fireRawRequest(context, new GrizzlyRequestWrapper(request), response);
  }

  public static boolean startTrace(String methodName, Object request, Object response) {
    // No trace starts if the context is disabled, if the monitor is already active, or if the
    // handler is a static-file handler. For example,
    // "org.glassfish.grizzly.http.server.StaticHttpHandler" returns false without entering the
    // monitor.
    if (!DISABLED && !monitor.isActive() && !isStaticResourceRequest(methodName)) {
      monitor.enter();
      RequestIntegration reqint = RequestIntegrationFactory.getInstance();
      GrizzlyRequestWrapper wrappedRequest = new GrizzlyRequestWrapper(request);
      // The raw-request result is ignored here, so the before-request event always follows.
      reqint.fireRawRequest(context, wrappedRequest, response);
      // A handler named "Foo" yields the root method name "Foo.service()".
      reqint.fireBeforeRequest(context, wrappedRequest, new RootMethodInfo(methodName + ".service()", null));
      return true;
    }
    return false;
  }

  public static void stopTrace(String methodName) {
    RequestIntegrationFactory.getInstance().fireRequestFinally(context);
    monitor.exit();
  }

  /**
   * Matches exact class names only, so subclasses of these handlers are still traced.
   */
  private static boolean isStaticResourceRequest(String handlerClassName) {
    return "org.glassfish.grizzly.http.server.StaticHttpHandlerBase".equals(handlerClassName)
    || "org.glassfish.grizzly.http.server.StaticHttpHandler".equals(handlerClassName);
  }

  @Override
  public String getContextPath() {
    return "/";
  }

  @Override
  public String getServletContextName() {
    return "Grizzly server";
  }

  @Override
  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  @Override
  public URL getResource(String path) throws MalformedURLException {
    return null;
  }

  @Override
  public Set<String> getResourcePaths(String path) {
    return null;
  }

  @Override
  public InputStream getResourceAsStream(String path) {
    return null;
  }

  public static void disable() {
    log.info("Disabling Grizzly context");
    DISABLED = true;
  }

  private static boolean isXrebelRequest(Object request) {
    if (DISABLED) {
      return false;
    }

    try {
      if (getRequestUriMethod == null) {
        getRequestUriMethod = request.getClass().getMethod("getRequestURI");
      }

      // A non-String result throws ClassCastException, which the catch below turns into false.
      String uri = (String) getRequestUriMethod.invoke(request);
      if (uri == null) {
        return false;
      }
      // A request counts when its URI contains the fixed token or ends with "/xrebel" in any case.
      // For example, "/app/XRebel" matches and "/xrebel/page" does not.
      return uri.contains("a65f4bf22bdd793dca6963ffe7fa0c62")
              || uri.toLowerCase(Locale.ENGLISH).endsWith("/xrebel");
    } catch (Exception e) {
      // Any reflection failure is logged and treated as a normal request.
      log.error("isXrebelRequest failed", e);
      return false;
    }
  }

}
