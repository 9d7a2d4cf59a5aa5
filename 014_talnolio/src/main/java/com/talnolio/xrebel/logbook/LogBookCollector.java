/*
 * Gathers the logbook entries recorded for one request, converts each to a protocol object with
 * the supplied converter, and returns the converted list paired with the collector's total count.
 */
package com.talnolio.xrebel.logbook;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.tuple.Pair;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class LogBookCollector {

  @Inject
  public LogBookCollector() {
  }

  public <E> Pair<Long, List<E>> collectLogbookEntries(RequestContext request, ProtocolConverter<LogbookEntry, E> converter) {
    List<E> entries = new ArrayList<E>();
    long totalCount = 0;
    Collector collector = request.getCollectorOrDefault(LogbookEntry.class);
    // When the request's collector is not a LogbookEntryCollector, the result is a zero count with
    // an empty list.
    if (collector instanceof LogbookEntryCollector) {
      for (LogbookEntry entry : request.getCollectorOrDefault(LogbookEntry.class).getAll()) {
        entries.add(converter.toProtocolObject(entry, request));
      }
      // The count is read from the collector after conversion, not taken from the list size.
      totalCount = ((LogbookEntryCollector)collector).getTotalCount();
    }
    return Pair.of(totalCount, entries);
  }
}
