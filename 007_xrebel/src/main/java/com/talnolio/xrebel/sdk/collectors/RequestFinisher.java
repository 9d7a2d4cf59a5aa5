/*
 * Ends a request context by stamping its end time and submitting it to the finished-request
 * collector, unless its remoteId has active sinks. Contexts other than HTTP and CUSTOM are first
 * checked by isEmpty and dropped when nothing was recorded.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.ThrowableData;

/**
 * Finalizes a request context and submits it for publishing.
 */
@Singleton
public class RequestFinisher {

	private static Logger logger = LoggerFactory.getLogger("Collectors");
	private final TimeProviderMillis timeProvider;
	private final FinishedRequestCollector finishedRequestCollector;
	private final IOManager ioManager;

	@Inject
	public RequestFinisher(TimeProviderMillis timeProvider,
	                       FinishedRequestCollector finishedRequestCollector,
	                       IOManager ioManager) {
		this.timeProvider = timeProvider;
		this.finishedRequestCollector = finishedRequestCollector;
		this.ioManager = ioManager;
	}


	public void finish(RequestContext requestContext) {
		// HTTP and CUSTOM contexts skip the emptiness check entirely.
		if (!(ContextType.HTTP == requestContext.contextType) && !(ContextType.CUSTOM == requestContext.contextType)) {
			if (isEmpty(requestContext)) {
				return;
			}
		}
		requestContext.requestData.setEndTime(timeProvider.getCurrentTime());
		// A context whose remoteId is active in CurrentSinks still gets its end time but is not
		// queued.
		if (CurrentSinks.isActive(requestContext.remoteId)) {
			logger.debug("Local remote request not added to outgoing queue #{}", requestContext.contextId);
		} else {
			logger.debug("Finishing up with context {} #{}", requestContext.contextType, requestContext.contextId);
			finishedRequestCollector.submit(requestContext);
		}
	}

	public boolean isEmpty(CollectorContext collectorContext) {
		// A context counts as empty only if every child is empty, ioManager.a returns false for
		// it, and its throwable sink size is below 1; one non-empty descendant makes the whole
		// tree non-empty.
		if (!collectorContext.childContexts.isEmpty()) {
			for (CollectorContext childContext : collectorContext.childContexts) {
				if (!isEmpty(childContext)) {
					return false;
				}
			}
		}
		return !ioManager.a(collectorContext) && collectorContext.getSink(ThrowableData.class).size() < 1;
	}

}
