/*
 * Handles the single-segment event path of a test-event request: every one-segment path cancels
 * the request bundle's polling and counts as handled, while only the segment "multicast" also
 * reports a Multicast event, first refreshing the license when the invalidate parameter is "true".
 * Paths with any other segment count return false and change nothing.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.protocol.MixpanelEvent;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;

@Singleton
public class MulticastHandler {

	private final Reporting reporting;

	private XRebelRequestBundle requestBundle;

	private final LicenseManager licenseRef;

	@Inject
	public MulticastHandler(
		Reporting reporting,
		XRebelRequestBundle requestBundle,
		LicenseManager licenseRef
	) {
		this.reporting = reporting;
		this.requestBundle = requestBundle;
		this.licenseRef = licenseRef;
	}

	public boolean tryHandleMulticast(XrHttpIntegrationRequest xrServletRequest, PathInfo apiRequest) {
		if (apiRequest.getSegmentCount() == 1) {
			requestBundle.cancelPolling();

			String eventType = apiRequest.getSegment();

			if ("multicast".equals(eventType)) {
				if ("true".equals(xrServletRequest.getParameter("invalidate"))) {
					licenseRef.refresh();
				}
				reporting.enqueue(new MixpanelEvent("Multicast"));
			}

			return true;
		}

		return false;
	}
}
