/*
 * Decides whether a request addresses XRebel and, if so, serves it: resolveTarget maps the URI to
 * a PathInfo, the DisabledWebappChecker gates the servlet context, and ApiDispatcher handles the
 * rest. Failures become JSON error bodies written by writeErrorResponse, with 403 for disabled
 * contexts, 400 for XRex errors and 500 for anything else.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.io.IOException;
import java.io.PrintWriter;

@Singleton
public class UsageRequestRouter implements InternalRequestHandler {

	private static final Logger log = LoggerFactory.getLogger("XRebel");

	private final ApiDispatcher apiDispatcher;

	private final RebelConfiguration configuration;

	private final MulticastHandler multicastHandler;

	private final DisabledWebappChecker deploymentFilter;

	@Inject
	public UsageRequestRouter(
		ApiDispatcher apiDispatcher,
		RebelConfiguration configuration,
		MulticastHandler multicastHandler,
		DisabledWebappChecker deploymentFilter
	) {
		this.apiDispatcher = apiDispatcher;
		this.configuration = configuration;
		this.multicastHandler = multicastHandler;
		this.deploymentFilter = deploymentFilter;
	}

	/**
	 * Returns false when the path is not for XRebel or an exception escapes, so the caller keeps
	 * processing; true means the request was answered, even if writing the error body failed.
	 */
	@Override
	public boolean handle(XrServletContext context, XrHttpIntegrationRequest xrServletRequest, XrHttpIntegrationResponse xrServletResponse) {
		try {
			PathInfo target = resolveTarget(xrServletRequest);
			if (target == null) {
				return false;
			}

			if (deploymentFilter.isEnabled(context, xrServletRequest.getRequestURL().toString())) {
				dispatchApi(context, xrServletRequest, xrServletResponse, target);
			} else {
				log.warn("Error 403 while handling request: XRebel is disabled for this servlet context. Check disabled-deployments.txt");
				try {
					writeErrorResponse(403,
							XRex.WireFormat.message("XRebel is disabled for this servlet context. Check disabled-deployments.txt"),
							xrServletResponse);
				} catch (IOException e) {
					log.info("error in handleWarn: " + e);
				}

			}

			// finish request
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// notify failure
			return false;
		}
	}

	/**
	 * Routes are tried in order: a last segment of "xrebel" (e.g. "/app/xrebel", or "/app/xrebel/"
	 * since split drops trailing empty strings) serves the page, then enabled test events, then
	 * the segments after the fixed prefix segment that IndexPageRenderer also inserts into pages.
	 */
	private PathInfo resolveTarget(XrHttpIntegrationRequest xrServletRequest) {
		PathInfo apiRequest = parseRequestPath(xrServletRequest);

		if (!apiRequest.isEmpty() && apiRequest.lastSegment().equals("xrebel")) {
			return new PathInfo("resources", "xrebel.html");
		}

		if (configuration.testEventsEnabled) {
			PathInfo multicastRequest = apiRequest.subRequestAfter("xrebel");
			if (multicastRequest != null && !multicastRequest.isEmpty() &&
					multicastRequest.getSegment().equals("test-event")) {
				PathInfo eventType = multicastRequest.getSubPath();
				// A test event is served only when the sub path handed to MulticastHandler has
				// exactly one segment, e.g. "/xrebel/test-event/multicast"; otherwise the prefix
				// lookup below still runs.
				if (multicastHandler.tryHandleMulticast(xrServletRequest, eventType)) {
					return new PathInfo("resources", "xrebel.html");
				}
			}
		}

		return apiRequest.subRequestAfter("a65f4bf22bdd793dca6963ffe7fa0c62");
	}

	private void dispatchApi(
		XrServletContext context,
		XrHttpIntegrationRequest xrServletRequest,
		XrHttpIntegrationResponse xrServletResponse,
		PathInfo apiRequest
	) {
		// XRex errors answer 400 with their own wire form, any other Throwable 500; a failure
		// while writing is only logged, so handle still returns true.
		try {
			apiDispatcher.handleRequest(context, xrServletRequest, xrServletResponse, apiRequest);
		} catch (XRex e) {
			log.error("Invalid XRebel api request", e);
			try {
				writeErrorResponse(400, e.toWire(), xrServletResponse);
			} catch (Throwable t) {
				log.error("Failed to write error message to response", t);
			}
		} catch (Throwable t) {
			log.error("Unexpected error while serving XRebel api request", t);

			try {
				writeErrorResponse(500, XRex.WireFormat.fromThrowable(t), xrServletResponse);
			} catch (Throwable t2) {
				log.error("Failed to write error message to response", t2);
			}
		}
	}

	/**
	 * Splits the URI on '/' and cuts each segment at ';', so "/app;jsessionid=1/xrebel" gives "",
	 * "app", "xrebel"; the leading slash yields the empty first segment.
	 */
	private PathInfo parseRequestPath(XrHttpIntegrationRequest xrServletRequest) {
		String[] segments = xrServletRequest.getRequestURI().split("/");
		String[] cleanSegments = new String[segments.length];
		for (int i = 0; i < segments.length; i++) {
			int paramPos = segments[i].indexOf(';');
			if (paramPos > -1) {
				segments[i] = segments[i].substring(0, paramPos);
			}
			cleanSegments[i] = segments[i];
		}
		return new PathInfo(cleanSegments);
	}

	private void writeErrorResponse(int statusCode, XRex.WireFormat wireException, XrHttpIntegrationResponse response) throws IOException {
		// Server-style responses get status and JSON body written directly, without a reset.
		if (response instanceof XrHttpServerResponse) {
			response.setStatus(statusCode);
			((XrHttpServerResponse) response).__xr__write(new ObjectMapper().writeValueAsString(wireException));
			return;
		}
		XrHttpServletResponse xrServletResponse = (XrHttpServletResponse) response;
		// Reset and a new status apply only before commit; once committed, the JSON is appended
		// after whatever was already sent, under the original status.
		if (!xrServletResponse.isCommitted()) {
			xrServletResponse.reset();
			xrServletResponse.setStatus(statusCode);
		}

		PrintWriter writer = xrServletResponse.getWriter();
		new ObjectMapper().writeValue(writer, wireException);
		writer.flush();
	}
}
