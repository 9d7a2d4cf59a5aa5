package com.talnolio.xrebel.reqint.sdk.jetty;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.CountingMonitor;

/**
 * Used by jetty 12 request handler.
 */
public class JettyNonServletIntegration {

    /**
     * No request handled, request integration is disabled or request can't be processed
     */
    public static final int NESTED = -1;
    /**
     * Live tracing active.
     */
    public static final int TRACING = 0;
    /**
     * Request was handled by the raw request listeners, no live tracing needed
     */
    public static final int HANDLED = 1;
    private static final Logger log = LoggerFactory.getLogger("Jetty");
    private static final PseudoServletContext CONTEXT = new PseudoServletContext("/", "/");

    /**
     * Active while a request is being traced; nested requests are not tracked.
     */
    private static final CountingMonitor monitor = new CountingMonitor();

    /**
     * Volatile so that a switch-off by the servlet integration is seen by request threads.
     */
    private static volatile boolean enabled = true;

    /**
     * Called by servlet integration for a servlet environment.
     */
    public static void yieldToServletIntegration() {
        if (enabled) {
            log.info("Jetty servlet environment detected, leaving non-servlet request integration off");
            enabled = false;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    //called without synchronizing on monitor. that means we could possibly have more than one thread tracing
    public static int startRequest(Object request, Object response, RootMethodInfo info) {
        // A request arriving while another is traced gets NESTED, so the caller must skip both
        // tracing and endRequest.
        if (!enabled || monitor.isActive()) {
            return NESTED;
        }
        try {
            // The response is attached before any listener runs, so listeners can reach it through
            // the request.
            if (request instanceof XrJetty12CoreRequest) {
                ((XrJetty12CoreRequest) request).__xr__setResponse(response);
            }
            RequestIntegration instance = RequestIntegrationFactory.getInstance();
            monitor.enter();
            // When a raw listener handles the request, the monitor is released here, and the
            // caller gets HANDLED, so endRequest must not be called for it.
            boolean handled = instance.fireRawRequest(CONTEXT, request, response);
            if (handled) {
                monitor.exit();
                return HANDLED;
            } else {
                // Only TRACING leaves the monitor entered; the caller must then call endRequest
                // exactly once to release it.
                instance.fireBeforeRequest(CONTEXT, request, info);
                return TRACING;
            }
        } catch (Throwable e) {
            // A failure after enter would otherwise leave the monitor held and turn every later
            // request into NESTED.
            if (monitor.isActive()) {
                monitor.exit();
            }
            log.debug("Could not start request integration", e);
            return NESTED;
        }
    }

    public static void endRequest() {
        try {
            RequestIntegration instance = RequestIntegrationFactory.getInstance();
            instance.fireRequestFinally(CONTEXT);
        } catch (Throwable e) {
            log.debug("Could not finish request integration", e);
        } finally {
            // Exit runs even when the finally listeners throw, so the monitor is balanced with the
            // enter done for a TRACING start.
            monitor.exit();
        }
    }
}
