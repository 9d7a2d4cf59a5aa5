/*
 * Connects a Grizzly HTTP server to the request integration. Static hooks wrap the native request
 * in a GrizzlyRequestWrapper and fire events on the RequestIntegration singleton, always passing
 * the same static context instance. handleRawRequest only serves requests whose URI matches a
 * marker. startTrace and stopTrace bracket a traced request, and a CountingMonitor stops a second
 * trace from starting while one is active. The instance itself acts as a minimal servlet context:
 * it has a fixed path and name, a shared attribute map, and no resources.
 */
package com.talnolio.xrebel.sdk.reqint.grizzly;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyRequestWrapper;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.CountingMonitor;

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
   * Set once by disable(). It is checked by startTrace and isXrebelRequest but not by stopTrace.
   */
  private static boolean DISABLED = false;

  private static CountingMonitor monitor = new CountingMonitor();

  /**
   * Every integration event gets this one instance, so attributes set through it are shared across
   * all requests.
   */
  private static GrizzlyContext context = new GrizzlyContext();

  /**
   * Resolved from the class of the first request checked, then reused for every later request.
   */
  private static Method getRequestUriMethod;

  private static Logger log = LoggerFactory.getLogger("Grizzly");

  private final Map<String, Object> attributes =
      Collections.synchronizedMap(new HashMap<String, Object>());

  /**
   * Returns false without firing anything unless the URI matches; otherwise it returns whatever
   * fireRawRequest returns.
   */
  public static boolean handleRawRequest(Object req, Object res) {
    if (!isXrebelRequest(req)) return false;
    return RequestIntegrationFactory.getInstance().fireRawRequest(context, new GrizzlyRequestWrapper(req), res);
  }

  public static boolean startTrace(String clazz, Object request, Object response) {
    // A false result means no trace was started. stopTrace fires the finally event and exits the
    // monitor unconditionally, so it should pair only with a true result.
    if (DISABLED || monitor.isActive() || isStaticResourceRequest(clazz)) return false;
    monitor.enter();
    RequestIntegration integration = RequestIntegrationFactory.getInstance();
    GrizzlyRequestWrapper xreq = new GrizzlyRequestWrapper(request);
    integration.fireRawRequest(context, xreq, response);
    // The root method label is the class name plus ".service()", e.g. "com.example.App" gives
    // "com.example.App.service()".
    integration.fireBeforeRequest(context, xreq, new RootMethodInfo(clazz + ".service()", null));
    return true;
  }

  public static void stopTrace(String clazz) {
    RequestIntegrationFactory.getInstance().fireRequestFinally(context);
    // Exits after the finally event, so the monitor still reports active while that event runs.
    monitor.exit();
  }

  private static boolean isStaticResourceRequest(String clazzName) {
    // Only these two exact names count as static; a handler class with any other name is traced.
    return "org.glassfish.grizzly.http.server.StaticHttpHandlerBase".equals(clazzName)
        || "org.glassfish.grizzly.http.server.StaticHttpHandler".equals(clazzName);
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
    // Backed by a synchronized map shared by all requests through the single static context, so
    // concurrent access is serialized.
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  /**
   * Resource lookups are not supported; this and the next two methods return null.
   */
  @Override
  public URL getResource(String name) throws MalformedURLException {
    return null;
  }

  @Override
  public Set<String> getResourcePaths(String name) {
    return null;
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    return null;
  }

  public static void disable() {
    log.info("Disabling Grizzly context");
    DISABLED = true;
  }

  /**
   * Matches a URI containing the fixed marker or ending in "/xrebel" in any case, e.g.
   * "/app/XRebel" matches but "/xrebel/page" does not. Locale.ENGLISH keeps lowercasing
   * independent of the default locale. Any reflection failure is logged and treated as no match.
   */
  private static boolean isXrebelRequest(Object request) {
    if (DISABLED) return false;
    try {
      if (getRequestUriMethod == null) {
        getRequestUriMethod = request.getClass().getMethod("getRequestURI");
      }
      String requestUri = (String) getRequestUriMethod.invoke(request);
      if (requestUri == null) return false;
      return requestUri.contains("a65f4bf22bdd793dca6963ffe7fa0c62") || requestUri.toLowerCase(Locale.ENGLISH).endsWith("/xrebel");
    } catch (Exception e) {
      log.error("isXrebelRequest failed", e);
      return false;
    }
  }
}
