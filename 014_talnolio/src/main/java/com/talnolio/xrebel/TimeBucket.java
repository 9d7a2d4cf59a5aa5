package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateFormatUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateUtils;

import java.util.Calendar;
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
		this.date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
		// The key comes from the truncated date, so every time within one day maps to the same
		// key.
		this.dateKey = DateFormatUtils.format(this.date, "yyyy-MM-dd");
	}

	long getCount() {
		return count.get();
	}

	Date getDate() {
		return date;
	}
}
