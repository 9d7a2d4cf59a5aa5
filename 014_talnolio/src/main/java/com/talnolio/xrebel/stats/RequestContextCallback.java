/*
 * Callback that is handed a request context when a request is reported to it.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface RequestContextCallback {
  public void onRequest(RequestContext ctx);
}
