package com.talnolio.xrebel;

import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncRequestListener;
import com.talnolio.xrebel.async.AsyncTimeoutService;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Told by the request finisher when a request is done. Its async contexts that have no running parent
 * left are finished now if they stopped already (AsyncSinks.stopAsync finishes only those whose parents
 * stopped first), or left to be timed out on their own if they still run.
 */
@Singleton
public class AsyncHookImpl implements AsyncRequestListener {

  private final AsyncTimeoutService timeoutService;

  @Inject
  public AsyncHookImpl(AsyncTimeoutService timeoutService) {
    this.timeoutService = timeoutService;
  }

  public void onRequestFinished(RequestContext context) {
    // Nothing is done while a parent is still running.
    if (!context.allParentsStopped()) {
      return;
    }
    // The loop runs over a snapshot, so changes to asyncContexts made while contexts are finished
    // do not affect it.
    for (RequestContext asyncContext : context.asyncContexts.toArray(new RequestContext[0])) {
      // Entries that are not AsyncContext, and contexts that are already finished, are skipped.
      if (asyncContext instanceof AsyncContext && !((AsyncContext) asyncContext).isFinished()) {
        if (asyncContext.isStopped()) {
          AsyncSinks.finishContext(asyncContext);
        } else {
          timeoutService.scheduleTimeout((AsyncContext) asyncContext);
        }
      }
    }
  }

  /**
   * A discarded request is handled exactly like a finished one.
   */
  public void onRequestDiscarded(RequestContext context) {
    onRequestFinished(context);
  }
}
