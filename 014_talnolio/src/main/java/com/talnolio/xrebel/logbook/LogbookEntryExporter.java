/*
 * Turns the log entries recorded for one request into protocol objects using a caller-supplied
 * converter. It pairs the converted list with the collector's version number, and the Inject and
 * Singleton annotations make it a single injectable instance.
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
public class LogbookEntryExporter
{
	@Inject
	public LogbookEntryExporter()
	{

	}

	public <E> Pair<Long, List<E>> exportEntries(RequestContext context, ProtocolConverter<LogbookEntry, E> converter)
	{
    long version = 0;
    List<E> result = new ArrayList<E>();

    Collector collector = context.getCollectorOrDefault(LogbookEntry.class);
    // If the collector is not a LogbookEntryCollector, nothing is converted and the result is
    // version 0 with an empty list. Entries are converted in the order getAll returns them.
    if(collector instanceof LogbookEntryCollector) {
      for (Object entry : context.getCollectorOrDefault(LogbookEntry.class).getAll()) {
        result.add(converter.toProtocolObject((LogbookEntry) entry, context));
      }
      version = ((LogbookEntryCollector) collector).getVersion();
    }

    return Pair.of(version, result);
	}
}
