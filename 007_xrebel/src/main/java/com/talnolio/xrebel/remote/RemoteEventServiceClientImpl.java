/*
 * Stores and reads remote events for each collector context. collectorFor gets a context's
 * remote-event collector through a shared CollectorRef whose newCollector makes a
 * RemoteEventStore. collectData converts the events of a whole context tree into protocol data,
 * and newRemoteTimeCalculator wraps the store for timing.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.RemoteEventConverter;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Singleton
public class RemoteEventServiceClientImpl implements RemoteEventServiceClient {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  private final RemoteEventConverter converter;

  private final Ref<Collector<RemoteEvent>> collectorRef = new CollectorRef();

  @Inject
  public RemoteEventServiceClientImpl(RemoteEventConverter converter) {
    this.converter = converter;
  }

  /**
   * Returns the remote event collector of the given context.
   */
  @Override
  public Collector<RemoteEvent> collectorFor(CollectorContext context) {
    return context.getCollector(RemoteEvent.class, collectorRef);
  }

  @Override
  public List<InternalHttpIOQueryData> collectData(CollectorContext context) {
    // Data from started child contexts is added first, recursively, followed by this context's own
    // events; unstarted children and everything below them are skipped.
    Collection<RemoteEvent> events = collectorFor(context).getAll();
    List<InternalHttpIOQueryData> list = new ArrayList<>(events.size());

    for(CollectorContext child : context.childContexts) {
      if(child.isStarted()) {
        list.addAll(collectData(child));
      }
    }

    for(RemoteEvent event : events) {
      InternalHttpIOQueryData data = converter.convert(event, context);
      list.add(data);
    }
    return list;
  }

  @Override
  public IoTimeCalculator newRemoteTimeCalculator(CollectorContext context) {
    RemoteEventStore store = null;
    // With no remote-event collector the store stays null, and the calculator then returns zero
    // for any ids; the cast expects the RemoteEventStore that CollectorRef creates.
    if(context.hasCollector(RemoteEvent.class))
      store = (RemoteEventStore) collectorFor(context);
    return new RemoteTimeCalculatorImpl(store);
  }

  private static final class CollectorRef implements Ref<Collector<RemoteEvent>> {

    // Creates new collector
    public Collector<RemoteEvent> newCollector() {
      return new RemoteEventStore();
    }

    public boolean isInitialized() {
      return true;
    }

    /**
     * Each call builds a fresh RemoteEventStore rather than returning a held one.
     */
    public Collector<RemoteEvent> get() {
      return newCollector();
    }
  }
}
