package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public interface RemoteEventService {
  /**
   * Registers the context of an incoming request that carries a remote event id.
   */
  public void registerIncoming(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response);

  /**
   * Returns the context registered for given remoteId. The call automatically removes the registered context.
   */
  public RequestContext takeContext(String remoteId);

  /**
   * Removes given remote id from cache.
   */
  public void discardContext(String remoteId);

  /**
   * Hands a finished request that came from a configured remote parent on to that parent.
   */
  public void send(RequestContext context);

  /**
   * Called when the request bundle drops an expired request that came from a configured remote parent.
   */
  public void onContextCleared(RequestContext context);
}
