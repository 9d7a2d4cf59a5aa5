package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.util.List;

/**
 * Client side of remote events: reads back the events and sub-request data gathered for calls this
 * process made to other instrumented servers.
 */
public interface RemoteEventServiceClient {
  ExecutionTimeProvider getExecutionTimeProvider(CollectorContext context);

  /**
   * The data fetched back for the remote events of the given contexts.
   */
  List<RequestDataWire> getRemoteContexts(List<RequestContext> collectorTrees);
}
