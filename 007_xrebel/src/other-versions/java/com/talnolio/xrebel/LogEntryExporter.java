/*
 * Turns the log entries of a request into protocol objects and appends one truncation marker when
 * entries were dropped.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.TruncatedLogEntryData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class LogEntryExporter {

	public List<LogEntryData> readEntries(RequestContext ctx, ProtocolConverter<LogEntry, LogEntryData> converter) {
		List<LogEntryData> res = new ArrayList<LogEntryData>();
		Collector<?> collector = ctx.getCollector(LogEntry.class);
		// Any other collector type, or no collector at all, yields an empty list.
		if (collector instanceof LogEntryCollector) {
			for (LogEntry entry : ctx.getCollector(LogEntry.class).getAll()) {
				res.add(converter.toProtocolObject(entry, ctx));
			}

			// Example: 100 stored and 7 dropped entries give 101 items, the last one a marker
			// carrying 7.
			long droppedCount = ((LogEntryCollector) collector).getDroppedCount();
			if (droppedCount > 0) {
				res.add(new TruncatedLogEntryData(droppedCount));
			}
		}
		return res;
	}

}
