/*
 * Links requests that arrive from another instrumented process to the caller's trace.
 * onRequestStart reads the caller's event id and optional root id from HTTP headers and answers
 * with version headers and this request's context id. It then registers the context both by its id
 * and under its root id. takeRequestContext later removes a context by id and waits for it to
 * finish, while finishRemoteEvent drops it from both maps. The synchronized methods guard
 * rootContexts, which is a plain multimap.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.common.collect.HashMultimap;
import com.talnolio.xrebel.bundled.com.google.common.collect.Multimap;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RemoteParentInfo;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationResponse;
import com.talnolio.xrebel.util.BoundedLinkedHashMap;
import com.talnolio.xrebel.util.VersionComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Singleton
public class RemoteEventRegistry implements RemoteEventService {

  /**
   * Wrapped as a synchronized map because takeRequestContext reads it without holding the registry
   * lock; the backing map is built with a bound of 1000 entries.
   */
  private Map<UUID, RequestContext> requestContextsById = Collections.synchronizedMap(new BoundedLinkedHashMap<UUID, RequestContext>(1000));
  /**
   * Groups every registered context under the root id of its call chain; hasActiveSinks reads it.
   */
  private Multimap<UUID, RequestContext> rootContexts = HashMultimap.create();
  private final XRebelRuntime runtime;
  private final RebelConfiguration configuration;

  @Inject
  public RemoteEventRegistry(XRebelRuntime runtime, RebelConfiguration configuration) {
    this.runtime = runtime;
    this.configuration = configuration;
  }

  @Override
  public synchronized void onRequestStart(RequestContext requestContext, XrHttpIntegrationRequest httpRequest, XrHttpIntegrationResponse httpResponse) {
    UUID eventId = readUuidHeader(httpRequest, "X-XRebel-Event-Id");
    // Without the event id header the request is left untouched: no headers are set and nothing is
    // registered.
    if (eventId == null) return;

    httpResponse.setHeader("X-XRebel-Required-Version", configuration.requiredRemoteVersion);
    httpResponse.setHeader("X-XRebel-Version", runtime.getVersion());

    String remoteVersion = httpRequest.getHeader("X-XRebel-Version");
    // A caller older than the required version still receives both version headers but is not
    // linked; a missing version header is accepted.
    if (remoteVersion != null && VersionComparator.isOlder(remoteVersion, configuration.requiredRemoteVersion)) return;

    // Returning this context's id lets the caller later fetch this trace through
    // takeRequestContext.
    httpResponse.setHeader("X-XRebel-Event-Id", String.valueOf(requestContext.contextId));

    UUID rootId = readUuidHeader(httpRequest, "X-Xrebel-Root-Id");
    if (rootId == null) {
      // A request without a root id starts a chain, so the caller's event id becomes the root.
      rootId = eventId;
    }

    // Sinks count as active if the caller's event, the root, or any context already registered
    // under the same root has an active sink.
    boolean withSinks = CurrentSinks.isActive(eventId) || CurrentSinks.isActive(rootId) || hasActiveSinks(rootId);
    boolean traceDataEnabled = isTraceDataEnabled(httpRequest);
    RemoteParentInfo inf = new RemoteParentInfo(eventId, rootId, withSinks, traceDataEnabled);

    requestContext.setRemoteParentInfo(inf);
    requestContextsById.put(requestContext.contextId, requestContext);
    rootContexts.put(rootId, requestContext);
  }

  private boolean hasActiveSinks(UUID rootId) {
    Collection<RequestContext> requests = rootContexts.get(rootId);
    for (RequestContext context : requests) {
      UUID requestId = context.contextId;
      if (CurrentSinks.isActive(requestId)) return true;
    }

    return false;
  }

  @Override
  public RequestContext takeRequestContext(UUID contextId) {
    RequestContext requestContext = requestContextsById.remove(contextId);

    if (requestContext != null) {
      try {
        // Waits at most remoteContextTimeout seconds for the request to finish; on timeout or
        // interrupt the context is returned anyway.
        requestContext.requestContextFinished.await(configuration.remoteContextTimeout, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // ignore
      }
    }

    return requestContext;
  }

  @Override
  public synchronized void finishRemoteEvent(RequestContext context) {
    requestContextsById.remove(context.contextId);
    // Removes only this context from its root group, leaving other contexts of the same chain in
    // place.
    rootContexts.remove(context.remoteParentInfo.rootId, context);
  }

  @Override
  public void send(RequestContext context) {
    // The caller fetches the context by its id (takeRequestContext), so it stays registered until then.
  }

  private boolean isTraceDataEnabled(XrHttpIntegrationRequest httpRequest) {
    // Only the exact header value "true" enables trace data; any other value or a missing header
    // disables it.
    return "true".equals(httpRequest.getHeader("X-XRebel-Trace-Data-Enabled"));
  }

  private UUID readUuidHeader(XrHttpIntegrationRequest httpRequest, String headerName) {
    String eventId = httpRequest.getHeader(headerName);
    // A null or empty header yields null; a value that is not a UUID makes UUID.fromString throw
    // IllegalArgumentException.
    return Strings.isNullOrEmpty(eventId) ? null : UUID.fromString(eventId);
  }

}
