/*
 * Reads the remote-call events gathered in collector contexts and turns them into sub-request ids,
 * converted query data and execution-time providers. Each context keeps its events in the
 * collector obtained through collectorRef. The id and query methods walk the started child
 * contexts recursively before handling the context itself.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.RemoteIOQueryEventConverter;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.util.Ref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class DefaultRemoteEventServiceClient implements RemoteEventServiceClient {
  private static final Logger log = LoggerFactory.getLogger("Remote");

  private final RemoteIOQueryEventConverter converter;
  /**
   * Supplies the collector a context uses for RemoteEvent; getExecutionTimeProvider casts what
   * comes back to RemoteEventCollector.
   */
  private final Ref<Collector<RemoteEvent>> collectorRef = new EventCollectorRef();

  @Inject
  public DefaultRemoteEventServiceClient(RemoteIOQueryEventConverter converter) {
    this.converter = converter;
  }

  @Override
  public Set<String> getSubRequestIds2(List<? extends CollectorContext> contexts) {
    // Being a set, an id reached more than once, through several events or contexts, is returned
    // only once.
    Set<String> ids = new HashSet(1);

    for (CollectorContext context : contexts) {
      for (CollectorContext child : context.childContexts) {
        // Only started children are visited, and their ids are gathered even when this context has
        // no RemoteEvent collector, because that check comes after the recursion.
        if (child.isStarted()) {
          ids.addAll(getSubRequestIds2(Arrays.asList(child)));
        }
      }

      if (!context.hasCollector(RemoteEvent.class)) {
        continue;
      }

      Collection<RemoteEvent> events = getEventCollector(context).getAll();

      for (RemoteEvent event : events) {
        try {
          InternalRequestDataWire remoteRequest = event.getRemoteRequest();
          // Each internal HTTP query adds the id of its sub-request; a null query or one without a
          // sub-request is logged and skipped.
          for (InternalHttpIOQueryData query : remoteRequest.internalHttpQueries) {
            if (query != null && query.internalSubRequest != null) {
              String id = query.internalSubRequest.request.id;
              ids.add(id);
            } else {
              log.error("sub request missing for: " + event.remoteId);
            }
          }
        } catch (Exception e) {
          log.error("getSubRequestIds(): failed to get remote request for " + event.remoteId, e);
        }
        // The event's own remote id is added after the try, so it is kept even when reading the
        // remote request failed.
        ids.add(event.remoteId);
      }

    }

    return ids;
  }

  @Override
  public Collector<RemoteEvent> getEventCollector(CollectorContext context) {
    return context.getCollector(RemoteEvent.class, collectorRef);
  }

  @Override
  public List<InternalHttpIOQueryData> getInternalQueries(CollectorContext context) {
    Collection<RemoteEvent> eventCollection = getEventCollector(context).getAll();
    List<InternalHttpIOQueryData> result = new ArrayList(eventCollection.size());

    // Queries from started children come first in the result, followed by this context's own
    // events in collector order.
    for (CollectorContext child : context.childContexts) {
      if (child.isStarted()) {
        result.addAll(getInternalQueries(child));
      }
    }

    for (RemoteEvent event : eventCollection) {
      InternalHttpIOQueryData query = converter.convertEvent(event, context);
      result.add(query);
    }
    return result;
  }

  @Override
  public ExecutionTimeProvider getExecutionTimeProvider(CollectorContext context) {
    // With no RemoteEvent collector the provider gets null and reports a total of zero for any
    // ids.
    return new RemoteExecutionTimeProvider(context.hasCollector(RemoteEvent.class) ? (RemoteEventCollector) getEventCollector(context) : null);
  }

  /**
   * Reports itself as always initialized and hands out a new RemoteEventCollector on each get
   * call.
   */
  private static final class EventCollectorRef implements Ref<Collector<RemoteEvent>> {
    @Override
    public boolean isInitialized() {
      return true;
    }

    @Override
    public Collector<RemoteEvent> get() {
      return createCollector();
    }

    public Collector<RemoteEvent> createCollector() {
      return new RemoteEventCollector();
    }
  }
}
