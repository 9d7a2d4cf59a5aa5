/*
 * A request-context filter that approves starting every context, whatever parent context it is
 * given.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;

@Singleton
public class AlwaysStartFilter implements RequestContextFilter {
  @Override
  public boolean shouldStartContext(RequestContext parentContext) {
    return true;
  }
}
