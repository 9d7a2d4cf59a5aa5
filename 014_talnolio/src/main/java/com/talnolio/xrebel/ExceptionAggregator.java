package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Aggregates handled error counts in time buckets and sends them to Bugsnag server
 *
 */
class ExceptionAggregator {

	private final BugsnagConfig config;
	private final ThreadLocal<ThreadStats> threadStats = new ThreadLocal<ThreadStats>();
	private final AtomicReference<TimeBucket> currentBucket = new AtomicReference<TimeBucket>();
	private final Collection<TimeBucket> closedBuckets = new ConcurrentLinkedQueue<TimeBucket>();
	private final Semaphore flushPermit = new Semaphore(1);
	private final AtomicBoolean stopped = new AtomicBoolean();
	private final Collection<EventListener> listeners = new ConcurrentLinkedQueue<EventListener>();

	ExceptionAggregator(BugsnagConfig config) {
		this.config = config;
	}

	/**
	 * This is a double check. The unlocked check skips locking on most ticks. The locked re-check
	 * stops two threads from both installing a bucket for the same day.
	 */
	private void rotateBucket(final Date date) {
		//checking if we need to rotate outside of the synchronized section
		if (!needsRotation(date)) {
			return;
		}

		//then re-checking if we really need to rotate
		synchronized (currentBucket) {
			if (needsRotation(date)) {
				TimeBucket next = new TimeBucket(date);
				TimeBucket previous = currentBucket.getAndSet(next);
				// Empty buckets are dropped instead of being queued for delivery.
				if (previous != null && previous.getCount() > 0) {
					closedBuckets.add(previous);
				}
			}
		}
	}

	private boolean needsRotation(final Date date) {
		TimeBucket currentBucket = this.currentBucket.get();
		return (currentBucket == null) || date.after(currentBucket.getDate());
	}

	ThreadStats getThreadStats() {
		return this.threadStats.get();
	}

	void tick(Date now) {
		//once the aggregator has been shut down, it does not tick any more
		if (stopped.get()) {
			return;
		}
		flush(now);
	}

	private void flush(Date now) {
		rotateBucket(DateUtils.truncate(now, Calendar.DAY_OF_MONTH));
		//only one thread can flush the aggregated counters at a time
		if (!closedBuckets.isEmpty() && flushPermit.tryAcquire(1)) {
			try {
				// Copying first means buckets closed during delivery survive the removeAll below.
				Collection<TimeBucket> captured = new ArrayList<TimeBucket>(closedBuckets);

				//allow listeners to decorate/customize the buckets
				BucketSnapshot snapshot = new BucketSnapshot(captured, config);
				for (EventListener eachListener : listeners) {
					eachListener.handle(snapshot);
				}
				//send the data
				config.sessionDelivery.deliver(
					config.payloadBuilder,
					snapshot,
					this.config.getSessionHeaders());
				// This is reached only if delivery does not throw. After a failure the captured
				// buckets stay queued for the next flush.
				closedBuckets.removeAll(captured);
			} finally {
				flushPermit.release(1);
			}
		}
	}

	/**
	 * Flush all counters immediately and prevent
	 * further flushing of the aggregated data
	 */
	void stop() {
		if (stopped.compareAndSet(false, true)) {
			// A date of Long.MAX_VALUE is after any bucket date, so the current bucket is always
			// rotated out. If it is not empty, it goes into this final flush.
			flush(new Date(Long.MAX_VALUE));
		}
	}
}
