/*
 * Hooks outgoing HTTP calls made while a primary collector context is active, so the called server
 * can link its work to this request. beforeCall stamps the request with the context id and
 * specification version. afterCall, given an event id for the call, starts an asynchronous
 * RemoteUpdateFetcher and records a RemoteEvent holding its future in the context's event
 * collector.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.toprotocol.ProtocolConverter;

import java.util.UUID;

@Singleton
public class RemoteEventInterceptor implements WebServiceCallInterceptor {
  private static final Logger log = LoggerFactory.getLogger("Remote");

  private final XRebelExecutorService executorService;
  private final RebelConfiguration configuration;
  private final XRebelRuntime runtime;
  private final RemoteEventServiceClient clientService;
  /**
   * Package-visible so RemoteUpdateFetcher can reach the converter and the remote event service
   * through the interceptor it is given.
   */
  final ProtocolConverter<RequestContext, InternalRequestDataWire> converter;
  final RemoteEventService remoteEventService;

  /**
   * Optional injection: when no IOQueryListener is bound this stays null, and afterCall skips the
   * finish notification.
   */
  @Inject(optional = true)
  private IOQueryListener queryListener;

  @Inject
  public RemoteEventInterceptor(
          XRebelExecutorService executorService,
          RebelConfiguration configuration,
          XRebelRuntime runtime,
          RemoteEventServiceClient clientService,
          ProtocolConverter<RequestContext, InternalRequestDataWire> converter,
          RemoteEventService remoteEventService) {
    this.executorService = executorService;
    this.configuration = configuration;
    this.runtime = runtime;
    this.clientService = clientService;
    this.converter = converter;
    this.remoteEventService = remoteEventService;
  }

  @Override
  public void beforeCall(XrHttpRequest request, UUID queryId) {
    CollectorContext context = CurrentSinks.getPrimaryContext();
    // Without a primary context no headers are added, and afterCall likewise returns false for the
    // call.
    if (context != null) {
      request.setHeader("X-XRebel-Event-Id", context.contextId.toString());
      request.setHeader("X-XRebel-Version", runtime.getSpecificationVersion());
    }
  }

  @Override
  public boolean afterCall(HttpIOQuery query, String eventId) {
    CollectorContext context = CurrentSinks.getPrimaryContext();
    if (context == null) {
      log.trace("Primary context not found for {}", query);
      return false;
    } else {
      // With no event id the call is not tracked and false is returned.
      if (eventId == null) {
        log.debug("Ignoring webservice call without remote id {} localId={}", query.httpQueryInfo.url, query.queryId);
        return false;
      } else {
        log.info("Registering remote {} query under Request #{}: {}", query.type, context.contextId, query);
        if (this.queryListener != null) {
          queryListener.finishQuery(query);
        }

        // The fetch runs on the shared executor, and the RemoteEvent keeps its future together
        // with configuration.remoteWaitTimeout. A RemoteEventCollector keys the event by query id,
        // so a repeated query id replaces the earlier event.
        RemoteEvent event = new RemoteEvent(eventId, query,
                executorService.getExecutor().submit(new RemoteUpdateFetcher(query, eventId, this)),
                configuration.remoteWaitTimeout);

        clientService.getEventCollector(context).add(event);
        return true;
      }
    }
  }
}
