/*
 * Holds one thread's id, start time and its counts of handled and unhandled errors. The counters
 * are atomic, so increments from several threads are not lost.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateFormatUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Statistics on the number of handled and unhandled errors in a given thread
 */
class ThreadStats {

	private String  threadId;
	private Date    startedAt;
	private AtomicInteger handledCount = new AtomicInteger();
	private AtomicInteger unhandledCount = new AtomicInteger();

	int getHandledCount(){
		return this.handledCount.get();
	}

	void incrementHandled(){
		this.handledCount.incrementAndGet();
	}

	int getUnhandledCount(){
		return this.unhandledCount.get();
	}

	void incrementUnhandled(){
		this.unhandledCount.incrementAndGet();
	}

	String getThreadId(){
		return this.threadId;
	}

	/**
	 * Formats the start time as extended ISO 8601 date-time text with a time zone, every time it
	 * is asked.
	 */
	String getStartedAt(){
		return DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(this.startedAt);
	}
}
