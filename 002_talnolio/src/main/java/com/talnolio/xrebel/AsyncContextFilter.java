/*
 * Lets a caller decide whether an async collector context counts as already merged into a trace.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;

public interface AsyncContextFilter {
  boolean wasAlreadyMerged(AsyncCollectorContext asyncContext);

}
