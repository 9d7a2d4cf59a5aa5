/*
 * Serves the "internalUpdates" route by returning, as JSON, the request context stored under the
 * eventId UUID parameter together with its remote and async sub-contexts. Checks run in a fixed
 * order: an unlicensed agent gets 403, disabled remoting gets 403, and a missing context gets 404.
 * collectUpdates walks the context tree recursively and appends one wire record per context to the
 * list that handle starts with the event's own context.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.internal.InternalUpdatesResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.util.List;
import java.util.UUID;

@Singleton
public class InternalUpdatesHandler implements RouteHandler {

	protected static final Logger LOG = LoggerFactory.getLogger("InternalUpdates");
	private final RemoteEventService remoteEventService;
	private final RequestDataConverter requestDataWireBuilder;
	private final com.talnolio.xrebel.licensing.LicenseManager licenseManager;

	@Inject
	public InternalUpdatesHandler(com.talnolio.xrebel.licensing.LicenseManager licenseManager,
	    RequestDataConverter requestDataWireBuilder,
	    Optional<RemoteEventService> remoteEventService) {
		this.licenseManager = licenseManager;
		this.requestDataWireBuilder = requestDataWireBuilder;
		// Null when remoting is not bound; handle then answers 403 before touching it.
		this.remoteEventService = remoteEventService.orNull();
	}

	@Override
	public String getName() {
		return "internalUpdates";
	}

	@Override
	public WebResponse handle(XrServletContext xrServletContext, XrHttpIntegrationRequest request,
	    PathInfo route) {
		if (!licenseManager.getLicensing().isLicensed()) {
			return errorResponse("Unlicensed", 403);
		}

		if (remoteEventService == null) {
			LOG.info("Remoting not enabled");
			return errorResponse("Remoting disabled", 403);
		}

		String id = request.getParameter("eventId");
		// A missing eventId yields a null context and so a 404; a value that is not a UUID makes
		// UUID.fromString throw IllegalArgumentException.
		RequestContext context = (id == null) ? null : remoteEventService.takeRequestContext(UUID.fromString(id));

		LOG.info("Event #{} context: {}", id, context);

		if (context == null) {
			return errorResponse("No context", 404);
		}

		// the event's own context first, followed by its remote and async contexts
		List<RequestDataWire> updates = ListFactory.newArrayList(new RequestDataWire[]{requestDataWireBuilder.buildRequestData(context)});
		collectUpdates(context, updates);

		return WebResponse.ofJson(new InternalUpdatesResponse(updates));
	}

	/**
	 * Appends depth first: first the remote contexts of each RemoteEvent element, then each async
	 * sub-context. Stopped sub-contexts are converted and recursed into; running ones only get a
	 * timeout record and their children are not visited. Example: context A with stopped async B,
	 * which has running C, plus running D gives A, B, C as timeout, D as timeout, each preceded by
	 * its parent's remote contexts.
	 */
	private void collectUpdates(RequestContext context, List<RequestDataWire> response) {
		for (Object object : context.getElements(RemoteEvent.class)) {
			RemoteEvent event = (RemoteEvent) object;
			response.addAll(event.getRemoteContexts());
		}

		// toArray iterates over a copy of asyncContexts taken at this moment.
		for (RequestContext sub : context.asyncContexts.toArray(new RequestContext[0])) {
			if (sub.isStopped()) {
				response.add(requestDataWireBuilder.buildRequestData(sub));
				collectUpdates(sub, response);
			} else {
				response.add(requestDataWireBuilder.buildAsyncTimeoutData(sub));
			}
		}
	}

	/**
	 * Builds a plain-text body with an "XRebel error: " prefix and sets the status on the returned
	 * response.
	 */
	private WebResponse errorResponse(String message, int status) {
		WebResponse r = WebResponse.ofText("text/plain", "XRebel error: " + message);
		r.status = status;
		return r;
	}

}
