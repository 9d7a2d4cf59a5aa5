/*
 * Finishes a request context exactly once and decides whether it is kept or discarded. A kept
 * context has its data completed and is handed to the finished-request collector, unless its
 * parent is local. The optional async listener is told of each outcome. ASYNC contexts also
 * release their slot in the root context's active count and go to the optional stats recorder,
 * whether kept or discarded.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.stats.RequestContextListener2;

import java.util.EnumSet;

/**
 * Responsible for finishing the request collecting.
 */

@Singleton
public class RequestFinisher {

  private static Logger log = LoggerFactory.getLogger("Collectors");
  private final EnumSet<ContextType> finishingContextTypes = EnumSet.of(ContextType.HTTP, ContextType.ASYNC, ContextType.CUSTOM);
  private final FinishedRequestCollector finishedRequestCollector;
  private final AsyncRequestListener asyncListener;
  private final RequestContextListener2 statsRecorder;

  @Inject
  public RequestFinisher(FinishedRequestCollector finishedRequestCollector,
                         Optional<AsyncRequestListener> asyncListenerOptional,
                         Optional<RequestContextListener2> statsRecorderOptional) {
    this.finishedRequestCollector = finishedRequestCollector;
    // Both optional dependencies are stored as null when absent, which is why finishRequest checks
    // them for null.
    this.asyncListener = asyncListenerOptional.orNull();
    this.statsRecorder = statsRecorderOptional.orNull();
  }

  public void finishRequest(RequestContext ctx) {
    // The atomic flag makes repeated or concurrent calls for the same context return without doing
    // anything.
    if (!ctx.requestFinished.compareAndSet(false, true))
      return;

    // Empty contexts are discarded, unless their type always has to be submitted.
    if (finishingContextTypes.contains(ctx.contextType) || !ctx.isEmpty()) {
      ctx.requestData.finish(ctx);
      // Data is finished before the latch is released, so threads waiting on the latch see the
      // finished data.
      ctx.requestContextFinished.countDown();
      // Contexts whose parent is local are finished and counted down but not submitted.
      if (ctx.remoteParentInfo.parentIsLocal) {
        log.debug("Local remote request not added to outgoing queue #{}", ctx.contextId);
      } else {
        if (ctx.contextType.equals(ContextType.ASYNC)) {
          log.trace("Finishing up with context {} #{}", ctx.contextType, ctx.contextId);
        } else {
          log.debug("Finishing up with context {} #{}", ctx.contextType, ctx.contextId);
        }
        finishedRequestCollector.submit(ctx);
      }
      if (asyncListener != null) {
        asyncListener.onRequestFinished(ctx);
      }
    } else {
      if (asyncListener != null) {
        asyncListener.onRequestDiscarded(ctx);
      }
    }

    // This runs for kept and discarded ASYNC contexts alike, but not on a repeated call.
    if (ctx.contextType == ContextType.ASYNC) {
      ctx.rootContext.activeAsyncContextCount.decrementAndGet();
      if (statsRecorder != null) {
        statsRecorder.onRequestContext(ctx);
      }
    }
  }

}
