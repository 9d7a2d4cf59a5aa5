package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.internal.InternalHttpIOQueryData;

import java.util.List;
import java.util.Set;

/**
 * Client side of remote events: reads back the events and sub-request data gathered for calls this
 * process made to other instrumented servers.
 */
public interface RemoteEventServiceClient {
  ExecutionTimeProvider getExecutionTimeProvider(CollectorContext context);

  /**
   * Walks started child contexts recursively as well as the given ones.
   */
  Set<String> getSubRequestIds2(List<? extends CollectorContext> childContexts);

  List<InternalHttpIOQueryData> getInternalQueries(CollectorContext context);

  Collector<RemoteEvent> getEventCollector(CollectorContext context);
}
