package com.talnolio.xrebel.async;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

/**
 * Told by the request finisher what became of each finished context: submitted as a request, or
 * discarded because it was empty.
 */
public interface AsyncRequestListener {

  void onRequestFinished(RequestContext context);

  /**
   * Called for an empty context instead of onRequestFinished.
   */
  void onRequestDiscarded(RequestContext context);
}
