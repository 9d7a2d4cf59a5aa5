package com.talnolio.xrebel.async;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.protocol.StackNodeData;

/**
 * Optional hook of RequestDataConverter for async contexts that timed out or have not stopped:
 * tells whether a context timed out and gives the stack node sent for it.
 */
public interface AsyncRequestHandler {

  /**
   * True when the context is to be shown as timed out rather than completed.
   */
  boolean isTimedOut(RequestContext context);

  StackNodeData buildStackNode(RequestContext context);
}
