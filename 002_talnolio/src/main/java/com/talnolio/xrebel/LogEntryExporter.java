/*
 * Turns the log entries collected for a request into protocol objects, in the collector's order.
 * When entries were dropped, one TruncatedLogEntryData carrying that count is appended at the end.
 * Only a LogEntryCollector is read, so any other collector type, or none, yields an empty list.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.sdk.protocol.TruncatedLogEntryData;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Singleton
public class LogEntryExporter {

  public List<LogEntryData> exportEntries(RequestContext context, ProtocolConverter<LogEntry, LogEntryData> converter) {
    List<LogEntryData> logEntries = new ArrayList<LogEntryData>();

    Collector collector = context.getCollector(LogEntry.class);

    if (collector instanceof LogEntryCollector) {
      for (LogEntry data : (Collection<LogEntry>) context.getCollector(LogEntry.class).getAll()) {
        logEntries.add(converter.toProtocolObject(data, context));
      }

      long truncated = ((LogEntryCollector) collector).getTruncatedCount();

      // Example: 3 stored entries and 5 dropped give 4 items, the last one saying 5.
      if (truncated > 0) {
        logEntries.add(new TruncatedLogEntryData(truncated));
      }
    }
    return logEntries;
  }
}
