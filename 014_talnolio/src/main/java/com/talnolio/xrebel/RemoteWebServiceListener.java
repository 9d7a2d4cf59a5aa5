/*
 * Hooks around outgoing HTTP calls to link them to remote traces. beforeCall stamps root id, event
 * id, version and trace flag headers when a primary context exists. afterCall reads the response
 * headers and adds a RemoteEvent to that context's lazily created RemoteEventCollector, then sets
 * query.remoteContextId. On a version mismatch the event is a local placeholder with an already
 * finished future. Otherwise, when the response names a remote event, the event wraps a future
 * from RemoteUpdateFetcher.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Strings;
import com.talnolio.xrebel.bundled.com.google.common.util.concurrent.Futures;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.protocol.LogData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import com.talnolio.xrebel.sdk.util.UUIDProvider;
import com.talnolio.xrebel.util.VersionComparator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class RemoteWebServiceListener implements WebServiceCallListener {

  private static final Logger logger = LoggerFactory.getLogger("Remote");

  private final RebelConfiguration configuration;
  private final XRebelRuntime runtime;
  private final RemoteUpdateFetcher remoteUpdateFetcher;
  private final UserSettings userSettings;

  /**
   * Each lazily created collector is a RemoteEventCollector, which is the type
   * RemoteEventServiceClientImpl checks for.
   */
  private final Callable<Collector<RemoteEvent>> collectorFactory = new Callable<Collector<RemoteEvent>>() {
    @Override
    public Collector<RemoteEvent> call() throws Exception {
      return new RemoteEventCollector();
    }
  };

  @Inject
  public RemoteWebServiceListener(RebelConfiguration configuration,
                                  XRebelRuntime runtime,
                                  RemoteUpdateFetcher remoteUpdateFetcher,
                                  SettingsManager settingsManager) {
    this.configuration = configuration;
    this.runtime = runtime;
    // User settings are read once here, not on each call.
    this.userSettings = settingsManager.getUserSettings();
    this.remoteUpdateFetcher = remoteUpdateFetcher;
  }

  @Override
  public void beforeCall(XrHttpRequest request, UUID queryId) {
    RequestContext primaryContext = CurrentSinks.getPrimaryContext();
    if (primaryContext != null) {
      // Trace data is flagged as enabled if either the remote parent enabled it or the local user
      // setting does.
      request.setHeader("X-Xrebel-Root-Id", getRootId(primaryContext).toString());
      request.setHeader("X-XRebel-Event-Id", primaryContext.contextId.toString());
      request.setHeader("X-XRebel-Version", runtime.getVersion());
      request.setHeader("X-XRebel-Trace-Data-Enabled", String.valueOf(primaryContext.remoteParentInfo.traceEnabled || userSettings.isTraceDataEnabled()));
    }
  }

  /**
   * A context that arrived without a root id is treated as the root itself, so its own contextId
   * is sent.
   */
  private UUID getRootId(RequestContext primaryContext) {
    UUID rootId;
    if (primaryContext.remoteParentInfo.rootId != null) {
      rootId = primaryContext.remoteParentInfo.rootId;
    } else {
      rootId = primaryContext.contextId;
    }
    return rootId;
  }

  public Collector<RemoteEvent> getRemoteEventCollector(RequestContext requestContext) {
    // A new LazyInitializeCollector over collectorFactory is built on every call and passed to
    // getCollector.
    return requestContext.getCollector(RemoteEvent.class, new LazyInitializeCollector<RemoteEvent>(collectorFactory));
  }

  @Override
  public void afterCall(XrIoHttpRequest webServiceRequest, HttpIOQuery query) {
    RequestContext primaryContext = CurrentSinks.getPrimaryContext();
    // Without a primary context, no event is recorded and query.remoteContextId is left unchanged.
    if (primaryContext == null) {
      logger.trace("Primary context not found for {}", query);
      return;
    }
    final Pair[] responseHeaders = webServiceRequest.__xr__responseHeaders();
    final String remoteEventIdString = findHeaderValue("X-XRebel-Event-Id", responseHeaders);
    final String actualVersion = findHeaderValue("X-XRebel-Version", responseHeaders);
    final String requiredVersion = findHeaderValue("X-XRebel-Required-Version", responseHeaders);
    // The mismatch check comes first, so a response whose version is out of range gets a
    // placeholder event and no fetch, even when it carries an event id.
    if (isVersionMismatch(actualVersion, requiredVersion)) {
      final RemoteEvent remoteEvent = createLocalRemoteEvent(query, actualVersion, primaryContext.contextId);
      getRemoteEventCollector(primaryContext).add(remoteEvent);
      query.remoteContextId = remoteEvent.remoteId;
    } else if (Strings.isNullOrEmpty(remoteEventIdString)) {
      logger.debug("Ignoring webservice call without remote id {} localId={}", query.httpQueryInfo.url, query.queryId);
    } else {
      String originEventIdHeader = webServiceRequest.__xr__requestHeader("X-XRebel-Event-Id");
      // A malformed id header makes UUID.fromString throw IllegalArgumentException out of
      // afterCall.
      UUID remoteEventId = UUID.fromString(remoteEventIdString);
      // the event id header of the outgoing request, when set, names the parent context;
      // otherwise the current context is the parent
      UUID originEventId = originEventIdHeader != null ? UUID.fromString(originEventIdHeader) : primaryContext.contextId;
      // The fetcher rewrites records whose remote parent is originEventId so that they point at
      // this context's id. Nothing is rewritten when the two are equal.
      final Future<List<RequestDataWire>> future = remoteUpdateFetcher.submitRemoteUpdates(query, remoteEventId,
                                                                                           originEventId,
                                                                                           primaryContext.contextId);
      final RemoteEvent remoteEvent = new RemoteEvent(remoteEventId, query.queryId, future, configuration.remoteTimeout);
      getRemoteEventCollector(primaryContext).add(remoteEvent);
      query.remoteContextId = remoteEventId;
    }
  }

  private HttpQueryInfo toPathQueryInfo(HttpIOQuery query) {
    String path;
    try {
      path = new URL(query.httpQueryInfo.url).getPath();
    } catch (MalformedURLException e) {
      path = "/";
    }
    return new HttpQueryInfo(query.httpQueryInfo.method, path);
  }

  /**
   * Pairs with a null value are skipped, so a later duplicate header with a value can still match.
   * A null array yields null.
   */
  private String findHeaderValue(String header, Pair[] pairs) {
    if (pairs == null) {
      return null;
    }
    for (Pair pair : pairs) {
      if (header.equalsIgnoreCase(pair.name) && pair.value != null) {
        return pair.value;
      }
    }
    return null;
  }

  /**
   * A mismatch is declared when the remote side is older than minRemoteVersion, or when this
   * runtime is older than the version the remote requires. An absent header disables its half of
   * the test.
   */
  private boolean isVersionMismatch(String actualVersion, String requiredVersion) {
    return (actualVersion != null && VersionComparator.isOlder(actualVersion, configuration.minRemoteVersion))
      || (requiredVersion != null && VersionComparator.isOlder(runtime.getVersion(), requiredVersion));
  }

  /**
   * Builds a single record under a freshly generated id, using the query's timestamp, duration and
   * path-only info, the remote's reported version, and localId as its final argument. It is
   * wrapped in an already completed future.
   */
  private RemoteEvent createLocalRemoteEvent(HttpIOQuery query, String actualVersion, UUID localId) {
    UUID remoteId = UUIDProvider.generate();
    RequestDataWire requestDataWire = new RequestDataWire(query.timestamp,
      0,
      Collections.emptyList(),
      new LogData(),
      Collections.emptyList(),
      Collections.emptyList(),
      Collections.emptyList(),
      remoteId,
      query.duration,
      toPathQueryInfo(query),
      true,
      false,
      actualVersion,
      actualVersion,
      null, null, localId);
    List<RequestDataWire> rawDatum = ListFactory.newArrayList(requestDataWire);
    return new RemoteEvent(remoteId, query.queryId, Futures.immediateFuture(rawDatum), 1);
  }
}
