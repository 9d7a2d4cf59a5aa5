/*
 * Converts a stored LogEntry into the protocol's LogEntryData by copying context, level, name and
 * value one to one; toProtocolObject is the untyped entry point and casts its argument.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

@Singleton
public class LogEntryProtocolConverter implements ProtocolConverter {

	public LogEntryData toLogEntryData(LogEntry entry, CollectorContext ctx) {
		return new LogEntryData(entry.context, entry.kind, entry.name, entry.value);
	}

	@Override
	public Object toProtocolObject(Object origin, CollectorContext ctx) {
		return toLogEntryData((LogEntry) origin, ctx);
	}
}
