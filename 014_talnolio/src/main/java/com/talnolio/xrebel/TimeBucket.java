package com.talnolio.xrebel;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A time bucket aggregates error counts over a specific
 * day
 *
 */
final class TimeBucket {

	private final String dateKey;
	private final AtomicLong count = new AtomicLong();
	private final Date date;

	TimeBucket(final Date date) {
		//truncating the time-of-day part of the date since
		//the bucket aggregates counts over an entire day
		this.date = DateFormats.truncateToDay(date);
		// The key comes from the truncated date, so every time within one day maps to the same
		// key.
		this.dateKey = DateFormats.formatDate(this.date);
	}

	long getCount() {
		return count.get();
	}

	Date getDate() {
		return date;
	}
}
