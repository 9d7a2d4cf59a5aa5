/*
 * Reads RemoteEvents from collector contexts for the remote service layer.
 * getExecutionTimeProvider wraps a context's RemoteEventCollector in RemoteTraceDurations.
 * getRemoteContexts flattens the remote request records of every RemoteEvent in the given
 * contexts, in order, into one list.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.remote.ExecutionTimeProvider;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.util.List;

@Singleton
public class RemoteEventServiceClientImpl implements RemoteEventServiceClient {
  @Override
  public ExecutionTimeProvider getExecutionTimeProvider(CollectorContext c) {
    Collector<RemoteEvent> re = c.getCollectorOrEmpty(RemoteEvent.class);
    // Any collector that is not a RemoteEventCollector, such as a fallback from
    // getCollectorOrEmpty, yields a RemoteTraceDurations built with null.
    return new RemoteTraceDurations(re instanceof RemoteEventCollector ? (RemoteEventCollector) re : null);
  }

  @Override
  public List<RequestDataWire> getRemoteContexts(List<RequestContext> collectorTrees) {
    List<RequestDataWire> events = ListFactory.newArrayList();
    for (RequestContext requestContext : collectorTrees) {
      // Contexts without RemoteEvents contribute nothing, so an empty input list gives an empty
      // result.
      for (RemoteEvent remoteEvent : requestContext.getCollectorOrEmpty(RemoteEvent.class).getAll()) {
        events.addAll(remoteEvent.getRemoteContexts());
      }
    }
    return events;
  }
}
