/*
 * Links outgoing HTTP calls to the request being profiled, so that the remote side's data can be
 * merged into it. beforeCall tags the request with the current context's id, the runtime version
 * and a trace-data flag. afterCall, once the response carries a remote id, starts a background
 * RemoteUpdateFetcher and records its future as a RemoteEvent in the context's collector. Both do
 * nothing when the current thread has no primary collector context.
 */
package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallInterceptor;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.protocol.internal.InternalRequestDataWire;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;
import com.talnolio.xrebel.settings.SettingsManager;

import java.util.UUID;

@Singleton
public class RemoteCallInterceptor implements WebServiceCallInterceptor {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  private final XRebelExecutorService executor;
  private final RebelConfiguration configuration;
  private final XRebelRuntime runtime;
  private final RemoteEventServiceClient eventServiceClient;
  /**
   * Package-visible because RemoteUpdateFetcher reads this field and eventService through the
   * interceptor it is given.
   */
  final RequestConverter<InternalRequestDataWire> requestConverter;
  final RemoteEventService eventService;
  private final UserSettings userSettings;
  /**
   * Optional binding, so it may stay null; afterCall checks it before use.
   */
  @Inject(optional = true)
  private IOQueryListener queryListener;

  @Inject
  public RemoteCallInterceptor(XRebelExecutorService executor, RebelConfiguration configuration, XRebelRuntime runtime,
                               RemoteEventServiceClient eventServiceClient, RequestConverter<InternalRequestDataWire> requestConverter,
                               RemoteEventService eventService, SettingsManager settingsManager) {
    this.executor = executor;
    this.configuration = configuration;
    this.runtime = runtime;
    this.eventServiceClient = eventServiceClient;
    this.requestConverter = requestConverter;
    this.eventService = eventService;
    this.userSettings = settingsManager.getSettings();
  }

  /**
   * Without a primary context no headers are added, so the remote side gets no event id to link
   * back to.
   */
  public void beforeCall(XrHttpRequest request, UUID queryId) {
    CollectorContext context = CurrentSinks.getPrimaryContext();
    if(context != null) {
      request.setHeader("X-XRebel-Event-Id", context.contextId.toString());
      request.setHeader("X-XRebel-Version", runtime.getSpecificationVersion());
      // Trace data is enabled when the incoming remote request asked for it or the user settings enable it.
      String traceDataEnabled = String.valueOf(context.remoteInfo.traceEnabled || userSettings.isTraceDataEnabled());
      request.setHeader("X-XRebel-Trace-Data-Enabled", traceDataEnabled);
    }
  }

  /**
   * Returns true only when the call was registered; a false result means neither the listener nor
   * the fetcher was invoked.
   */
  public boolean afterCall(HttpIOQuery query, String remoteId) {
    CollectorContext context = CurrentSinks.getPrimaryContext();
    if(context == null) {
      log.trace("Primary context not found for {}", query);
      return false;
    }
    if(remoteId == null) {
      log.debug("Ignoring webservice call without remote id {} localId={}", query.httpQueryInfo.url, query.queryId);
      return false;
    }

    log.info("Registering remote {} query under Request #{}: {}", query.type, context.contextId, query);
    if(queryListener != null) {
      queryListener.finishQuery(query);
    }
    // The fetch runs on the shared executor, so this thread does not wait for the remote data; the
    // RemoteEvent keeps the future together with the configured remote update timeout.
    eventServiceClient.collectorFor(context)
      .add(new RemoteEvent(remoteId, query,
              executor.getExecutor().submit(new RemoteUpdateFetcher(query, remoteId, this)),
              configuration.remoteUpdateTimeout));
    return true;
  }
}
