/*
 * Callback receiving a batch of closed request contexts in one call.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.List;

public interface RequestContextsListener {

  public void onRequestContexts(List<RequestContext> closedContexts);
}
