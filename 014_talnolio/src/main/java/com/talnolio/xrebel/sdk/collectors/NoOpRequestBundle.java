/*
 * XRebelRequestBundle that keeps no requests: queries return an empty list or null and poll always
 * reports false. submit only clears the context's collected data, then forwards it to the remote
 * event service when a remote parent id is set and the service is present.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.remote.RemoteEventService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NoOpRequestBundle implements XRebelRequestBundle {
	private final RemoteEventService remoteEventService;

	public NoOpRequestBundle(Optional<RemoteEventService> remoteEventService) {
		this.remoteEventService = remoteEventService.orNull();
	}

	@Override
	public List<RequestContext> getRequests(UUID id) {
		return Collections.emptyList();
	}

	@Override
	public void cleanup(UUID bookmark) {
		// do nothing
	}

	@Override
	public void cancelPolling() {
		// do nothing
	}

	@Override
	public boolean poll(final int maxTimePerPollInMillis) {
		return false;
	}

	@Override
	public UUID getCurrentBookmark() {
		return null;
	}

	@Override
	public void submit(RequestContext ctx) {
		ctx.clear();
		if (ctx.remoteParentInfo.xrebelConfigured() && remoteEventService != null) {
			remoteEventService.send(ctx);
		}
	}

	@Override
	public void postInitialize() {
		// do nothing
	}
}
