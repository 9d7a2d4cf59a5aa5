/*
 * Maps a LogEntry field by field onto LogEntryData. The context argument is not consulted.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

@Singleton
public class LogEntryConverter implements ProtocolConverter {

  public LogEntryData toEntryData(LogEntry logEntry, CollectorContext context) {
    return new LogEntryData(logEntry.context, logEntry.kind, logEntry.text, logEntry.value);
  }

  @Override
  public Object toProtocolObject(Object collectable, CollectorContext context) {
    // A non-LogEntry argument throws ClassCastException.
    return toEntryData((LogEntry) collectable, context);
  }
}
