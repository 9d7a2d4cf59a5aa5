/*
 * Adapts Grizzly requests to the request events. startTrace and stopTrace bracket a service call,
 * and handleRawRequest lets qualifying URIs be answered before normal handling. One static
 * context, with an in-memory attribute map, is passed to every event. A static counting monitor
 * keeps a second trace from starting while one is active. After disable is called, startTrace and
 * the URI check return false; stopTrace does not check the flag.
 */
package com.talnolio.xrebel.sdk.reqint.grizzly;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.CountingMonitor;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class GrizzlyContext implements XrServletContext {

	/**
	 * Set only by disable and never cleared in this class.
	 */
	private static boolean DISABLED;

	// guards against starting a nested trace while one is already active
	private static CountingMonitor monitor = new CountingMonitor();
	private static GrizzlyContext context = new GrizzlyContext();
	private static Method getRequestUriMethod;

	private static Logger log = LoggerFactory.getLogger("Grizzly");

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Only requests that pass isXrebelRequest reach fireRawRequest; its result is returned so the
	 * caller knows whether the request was claimed.
	 */
	public static boolean handleRawRequest(Object request, Object response) {
		if (!isXrebelRequest(request)) {
			return false;
		}

		return RequestIntegrationFactory.getInstance().fireRawRequest(context, new GrizzlyRequestWrapper(request), response);
	}

	/**
	 * Returns true only when a trace was started, and each true result needs one stopTrace call to
	 * exit the monitor and fire the finally event. Disabled state, an active trace, or either
	 * static-file handler class yields false with no events. The root method name is serviceClass
	 * plus ".service()"; for example, "a.B" gives "a.B.service()".
	 */
	public static boolean startTrace(String serviceClass, Object request, Object response) {
		if (DISABLED) {
			return false;
		}

		if (monitor.isActive()) {
			return false;
		}

		if (isStaticResourceRequest(serviceClass)) {
			return false;
		}

		monitor.enter();
		RequestIntegration reqint = RequestIntegrationFactory.getInstance();
		GrizzlyRequestWrapper wrappedRequest = new GrizzlyRequestWrapper(request);
		// The raw-request result is ignored here; the trace goes ahead either way.
		reqint.fireRawRequest(context, wrappedRequest, response);
		reqint.fireBeforeRequest(context, wrappedRequest, new RootMethodInfo(serviceClass + ".service()", null));
		return true;
	}

	public static void stopTrace(String ignored) {
		RequestIntegrationFactory.getInstance().fireRequestFinally(context);
		monitor.exit();
	}

	/**
	 * Exact class-name match only, so subclasses of these handlers are still traced.
	 */
	private static boolean isStaticResourceRequest(String serviceClass) {
		return "org.glassfish.grizzly.http.server.StaticHttpHandlerBase".equals(serviceClass) || "org.glassfish.grizzly.http.server.StaticHttpHandler".equals(serviceClass);
	}

	public String getServletContextName() {
		return "Grizzly server";
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * This context has no resources: all three resource lookups return null.
	 */
	public URL getResource(String path) throws MalformedURLException {
		return null;
	}

	public Set<String> getResourcePaths(String path) {
		return null;
	}

	public InputStream getResourceAsStream(String path) {
		return null;
	}

	public void setAttribute(String name, Object object) {
		attributes.put(name, object);
	}

	public String getContextPath() {
		return "/";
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
				// Resolved once from the first request's class and reused for every later request.
				getRequestUriMethod = request.getClass().getMethod("getRequestURI");
			}

			String requestURI = (String) getRequestUriMethod.invoke(request);
			if (requestURI == null) {
				return false;
			}
			// Matches a URI that contains the fixed token or ends in /xrebel in any letter case;
			// for example, "/App/XRebel" matches.
			return requestURI.contains("a65f4bf22bdd793dca6963ffe7fa0c62") || requestURI.toLowerCase(Locale.ENGLISH).endsWith("/xrebel");
		} catch (Exception e) {
			// Any reflective failure is logged and treated as a non-matching request.
			log.error("isXrebelRequest failed", e);
			return false;
		}

	}

}
