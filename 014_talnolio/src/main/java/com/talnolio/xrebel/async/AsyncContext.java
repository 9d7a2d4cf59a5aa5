package com.talnolio.xrebel.async;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;

/**
 * The context of work that a request handed to another thread (or ran inside a waiting request):
 * forkContext forked it, parentContext is where it is shown (the fork, or a still running request
 * that waits on it).
 */
public class AsyncContext extends RequestContext {

  public final RequestContext forkContext;
  public final AsyncConnectionPoint forkPoint;
  public final AsyncConnectionPoint wrappingOrigin;
  public final RootMethodInfo rootMethodInfo;

  public AsyncContext(RequestContext forkContext, RequestContext parentContext, AsyncConnectionPoint forkPoint,
                      AsyncConnectionPoint wrappingOrigin, RootMethodInfo rootMethodInfo) {
    // Always of type ASYNC. It starts under parentContext, which AsyncForkService.join may later
    // replace.
    super(new AsyncRequestData(forkPoint), ContextType.ASYNC, parentContext);
    this.forkContext = forkContext;
    this.forkPoint = forkPoint;
    this.wrappingOrigin = wrappingOrigin;
    this.rootMethodInfo = rootMethodInfo;
  }

  public AsyncRequestData getConnectionInfo() {
    // The constructor always passes an AsyncRequestData, so this cast holds unless requestData is
    // replaced.
    return (AsyncRequestData) requestData;
  }

  public boolean isFinished() {
    return requestFinished.get();
  }
}
