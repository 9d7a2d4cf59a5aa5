/*
 * Builds an InternalRequestDataWire for one request by combining the regular request wire, the
 * filtered call trace, any remote events and a separately filtered async stack tree.
 * convertRequest first asks RequestDataConverter for the wire and a TraceResult.
 * buildStackNodeData then runs that result's root through the optional traceFilterChain and
 * converts it with StackNodeConverter only when child traces survive. Both field-injected
 * collaborators are optional, so each step that uses them falls back to null or an empty list when
 * they are not bound.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;
import com.talnolio.xrebel.traces.filter.TraceResult;

import java.util.Collections;

@Singleton
public class InternalRequestConverter implements ProtocolConverter {
  private final RequestDataConverter requestWireBuilder;
  private final StackNodeConverter stackNodeConverter;

  /**
   * Optional binding: it stays null when no client is bound, and convertRequest then sends an
   * empty event list.
   */
  @Inject(optional = true)
  private RemoteEventServiceClient remoteEventClient;

  @Inject(optional = true)
  private AsyncFutureContext traceFilterChain;

  @Inject
  public InternalRequestConverter(
      RequestDataConverter requestWireBuilder,
      StackNodeConverter stackNodeConverter
  ) {
    this.requestWireBuilder = requestWireBuilder;
    this.stackNodeConverter = stackNodeConverter;
  }

  /**
   * The trace data, events, plain wire and async node are packed in that order; a null TraceResult
   * yields null call-trace data and a null async node.
   */
  public InternalRequestDataWire convertRequest(RequestContext reqCtx, CollectorContext collectorCtx) {
    RequestDataWire requestDataWire = requestWireBuilder.convert(reqCtx, collectorCtx, false);

    TraceResult traceResult = requestWireBuilder.createTraceFilter(reqCtx);

    StackNodeData traceNode = buildStackNodeData(collectorCtx, traceResult);

    return new InternalRequestDataWire(
        traceResult != null ? traceResult.callTraceData : null,
        remoteEventClient != null ? remoteEventClient.getEvents(reqCtx) : Collections.emptyList(),
        requestDataWire,
        traceNode
    );
  }

  /**
   * Returns null unless both the filter chain and a trace result exist. The root is rebuilt field
   * by field into a fresh StackNode with its final flag set to true, wrapped in a TraceResult with
   * 0 as its first argument, and passed through the chain.
   */
  private StackNodeData buildStackNodeData(CollectorContext collectorCtx, TraceResult filter) {
    if (traceFilterChain != null && filter != null) {
      TraceResult asyncDataTraceFilter = traceFilterChain.filter(new TraceResult(
          0,
          new StackNode(
              filter.stackNode.methodId,
              filter.stackNode.packageName,
              filter.stackNode.className,
              filter.stackNode.methodName,
              filter.stackNode.sourceFileName,
              filter.stackNode.cumulativeTime,
              filter.stackNode.ownTime,
              filter.stackNode.hidden,
              filter.stackNode.ioQueries,
              filter.stackNode.ormQuery,
              filter.stackNode.type,
              filter.stackNode.jsp,
              true
          )), collectorCtx, new TraceCollector3()
      );

      // An async result whose traces list is null or empty is dropped rather than sent as an empty
      // node.
      return hasTraces(asyncDataTraceFilter.stackNode)
          ? stackNodeConverter.convert(asyncDataTraceFilter.stackNode, collectorCtx)
          : null;
    }

    return null;
  }

  private boolean hasTraces(StackNode filter) {
    return filter.traces != null && filter.traces.size() > 0;
  }

  /**
   * The caller must hand over a RequestContext; any other object fails the cast.
   */
  @Override
  public Object toProtocolObject(Object obj, CollectorContext context) {
    return convertRequest((RequestContext) obj, context);
  }
}
