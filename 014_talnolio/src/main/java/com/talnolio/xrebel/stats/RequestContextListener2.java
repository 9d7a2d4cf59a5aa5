/*
 * Callback contract receiving one request context at a time.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface RequestContextListener2 {

  public void onRequestContext(RequestContext ctx);
  
}
