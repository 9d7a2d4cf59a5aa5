/*
 * Bundles one request's wire data with internal extras: the raw call trace, the internal HTTP
 * queries, the async trace and the context path. The main constructor always sets asyncParent to
 * false.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

import java.util.List;

public class InternalRequestDataWire {

  @Nullable
  public final CallTraceNodeData rawTrace;
  @Nullable
  public final List<InternalHttpIOEvent> internalHttpQueries;

  public final RequestDataWire request;

  public final boolean asyncParent;
  public final StackNodeData asyncTrace;

  public final String contextPath;

  private InternalRequestDataWire() {
    this.rawTrace = null;
    this.internalHttpQueries = null;
    this.request = null;
    this.asyncParent = false;
    this.asyncTrace = null;
    this.contextPath = null;
  }

  public InternalRequestDataWire(CallTraceNodeData rawTrace, List<InternalHttpIOEvent> queries, RequestDataWire request, StackNodeData asyncTrace, String contextPath) {
    this.rawTrace = rawTrace;
    this.internalHttpQueries = queries;
    this.request = request;
    this.asyncParent = false;
    this.asyncTrace = asyncTrace;
    this.contextPath = contextPath;
  }

  /**
   * Copies every field reference from orig except asyncParent, so the trace and query list are
   * shared with orig, not duplicated. This is the only way to mark a request as an async parent.
   */
  public InternalRequestDataWire(InternalRequestDataWire orig, boolean asyncParent) {
    this.rawTrace = orig.rawTrace;
    this.internalHttpQueries = orig.internalHttpQueries;
    this.request = orig.request;
    this.asyncParent = asyncParent;
    this.asyncTrace = orig.asyncTrace;
    this.contextPath = orig.contextPath;
  }

  @Override
  public String toString() {
    // Only the request is included, so the text stays short whatever the size of the traces or
    // queries.
    return "InternalRequestDataWire [request=" + request + "]";
  }
}
