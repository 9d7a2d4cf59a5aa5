package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;

import java.util.UUID;

/**
 * Keeps contexts of incoming requests tagged with a remote event id, so the calling side can pick
 * up their data. Taking a context removes it.
 */
public interface RemoteEventService {
  /**
   * Registers the context of an incoming request that carries a remote event id.
   */
  public void onRequestStart(RequestContext requestContext, XrHttpIntegrationRequest httpRequest, XrHttpIntegrationResponse httpResponse);

  /**
   * Returns the context registered for given id once its request has finished. The call removes the registered context.
   */
  public RequestContext takeRequestContext(UUID contextId);

  /**
   * Forgets a registered context that is no longer kept.
   */
  public void finishRemoteEvent(RequestContext context);

  /**
   * Hands a finished request that came from a remote caller on to that caller.
   */
  public void send(RequestContext context);
}
