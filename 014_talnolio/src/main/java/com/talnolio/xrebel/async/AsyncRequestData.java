package com.talnolio.xrebel.async;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.source.AsyncSourceInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.UUID;

/**
 * Request data of an async context: the fork point it started from, the join point of the request
 * that took it over, and the parent it was finished under.
 */
public class AsyncRequestData extends RequestData {

  public final AsyncConnectionPoint forkPoint;
  /**
   * Set when a waiting request takes the context over. It stays null until then.
   */
  public volatile AsyncConnectionPoint joinPoint;
  public volatile boolean timedOut;
  /** The context (request id) it was finished under. */
  public volatile UUID parentContextId;
  /** True for a context past the request's async limits; AsyncForkService starts none past them, so it stays false. */
  public volatile boolean capped;

  public AsyncRequestData(AsyncConnectionPoint forkPoint) {
    this.forkPoint = forkPoint;
  }

  @Override
  public void finish(RequestContext ctx) {
    // The recorded parent is the one at finish time, which may be a join target rather than the
    // fork. It stays null for a context with no parent.
    super.finish(ctx);
    if (ctx.parentContext != null) {
      parentContextId = ctx.parentContext.contextId;
    }
  }

  @Override
  public SourceInfo toSourceInfo() {
    // TIMED_OUT only if timedOut was set before this is built.
    return new AsyncSourceInfo(parentContextId, timedOut ? AsyncSourceInfo.AsyncStatus.TIMED_OUT : AsyncSourceInfo.AsyncStatus.COMPLETED);
  }

  @Override
  public EventSummary getSummary(EventMapping eventMapping) {
    return null;
  }
}
