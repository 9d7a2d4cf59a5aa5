/*
 * Builds the internal wire form of a request from four sources: request data and the collected
 * trace from RequestDataConverter, remote calls from an optional RemoteEventServiceClient, and a
 * filtered stack tree from an optional NodeFilterService. Each missing piece is left null or
 * empty.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.Collections;

@Singleton
public class RequestDataConverter2 implements RequestConverter {
  private final RequestDataConverter traceStore;
  private final StackNodeConverter stackNodeConverter;

  /**
   * Without this client, the remote call list is empty.
   */
  @Inject(optional = true)
  private RemoteEventServiceClient remoteEventClient;
  /**
   * Without the filter service, no stack tree is produced.
   */
  @Inject(optional = true)
  private NodeFilterService filterService;

  @Inject
  public RequestDataConverter2(
      RequestDataConverter traceStore,
      StackNodeConverter stackNodeConverter
  ) {
    this.traceStore = traceStore;
    this.stackNodeConverter = stackNodeConverter;
  }

  public InternalRequestDataWire convert(final RequestContext context) {
    RequestDataWire wire = traceStore.buildRequestData(context, false);
    TraceResult traces = traceStore.collectTrace(context);
    StackNodeData stackNodeData = buildStackNodeData(context, traces);
    // A null trace gives null raw node data.
    return new InternalRequestDataWire(
        traces == null ? null : traces.nodeData,
        remoteEventClient == null ? Collections.emptyList() : remoteEventClient.getRemoteCalls(context),
        wire,
        stackNodeData
    );
  }

  /**
   * Filters a rebuilt copy of the root node, with execution time 0 and the last constructor flag
   * set to true, using a new AsyncContextDeduplicator on each call.
   */
  private StackNodeData buildStackNodeData(RequestContext collectorContext, TraceResult request) {
    if (filterService == null || request == null) {
      return null;
    }

    StackNode node = request.node;
    TraceResult trace = filterService.filterTraces(
        new TraceResult(
            0l,
            new StackNode(node.methodId, node.packageName, node.className, node.methodName, node.sourceFileName, node.cumulativeTime, node.ownTime, node.hidden, node.ioQueries, node.ormQuery, node.type, node.jsp, true)
        ),
        collectorContext,
        new AsyncContextDeduplicator()
    );

    // Returns null when the filtered root has no child traces, even if the root itself carries
    // data.
    return hasTraces(trace.node) ? stackNodeConverter.convert(trace.node, collectorContext) : null;
  }

  private boolean hasTraces(StackNode node) {
    return node.traces != null && node.traces.size() > 0;
  }

  @Override
  public Object toProtocolObject(RequestContext context) {
    return convert(context);
  }
}
