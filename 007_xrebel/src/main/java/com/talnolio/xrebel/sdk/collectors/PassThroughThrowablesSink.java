package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelExecutorService;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * A sink that, once a throwable is added to it, will after a short delay create a new request context
 * and submit it for publishing.
 */
public class PassThroughThrowablesSink implements Sink<ThrowableData> {

	private static final Logger log = LoggerFactory.getLogger("GlobalCollector");

	private final ConcurrentLinkedQueue<ThrowableData> throwableList = new ConcurrentLinkedQueue<ThrowableData>();

	private final XRebelExecutorService executor;
	private final RequestFinisher requestFinisher;

	public PassThroughThrowablesSink(XRebelExecutorService executor, RequestFinisher requestFinisher) {
		this.executor = executor;
		this.requestFinisher = requestFinisher;
	}

	/**
	 * Queue a throwable for publishing.
	 * <p><strong>Important:</strong> This is NOT immediate!
	 * Publishing is scheduled one second later.
	 * 
	 * @param throwableData data to be published.
	 */
	@Override
	public boolean add(ThrowableData throwableData) {
		// Queued first so the delayed publisher can find and remove it.
		throwableList.add(throwableData);
		executor.get().schedule(
			new ThrowablePublisher(throwableData),
			1l, TimeUnit.SECONDS);
		return true;
	}

	public void publish(ThrowableData throwableData) {
		// Removal succeeds only once per entry, so a throwable is published at most once even if
		// publish is called again; entries already removed are ignored.
		if (throwableList.remove(throwableData)) {
			final RequestContext reqCtx = RequestContext.createOtherContext(throwableData.toString());
			reqCtx.getSink(ThrowableData.class).add(throwableData);
			requestFinisher.finish(reqCtx);
		}
	}

	@Override
	public int size() {
		// Always 0 although queued items may exist, so size-based emptiness checks never see
		// pending throwables.
		return 0;
	}

	@Override
	public Collection<ThrowableData> getUnderlyingList() {
		return throwableList;
	}

	private final class ThrowablePublisher implements Runnable {
		private final ThrowableData throwable;

		private ThrowablePublisher(ThrowableData throwable) {
			this.throwable = throwable;
		}

		@Override
		public void run() {
			// Errors are logged rather than rethrown so a failure in one publish does not escape
			// into the scheduled executor task.
			try {
				publish(throwable);
			} catch (Exception e) {
				log.error("Failed to publish throwable", e);
			}
		}
	}

}
