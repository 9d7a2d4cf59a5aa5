/*
 * Fetches the request records of a downstream call, identified by its event id, on the "default"
 * executor. If the context is still held in this JVM, the records are converted locally, including
 * async children and nested remote events. Otherwise they are fetched by HTTP GET from
 * <urlNoParams>/<REQUEST_KEY>/internalUpdates?eventId=<id> and parsed with Jackson. Either way,
 * statistics are recorded when the calling request was the trace root, and remoteParentContextId
 * values equal to oldParentId are then rewritten to newParentId.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonParser;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.apache.http.HttpEntity;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.HttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpGet;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URIBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.remote.RemoteEventService;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.io.RemoteEvent;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.internal.InternalUpdatesResponse;
import com.talnolio.xrebel.sdk.toprotocol.RequestConverter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class RemoteUpdateFetcher {
  private static final Logger logger = LoggerFactory.getLogger("Remote");

  private final XRebelExecutorService executorService;
  private final RemoteEventService remoteEventService;
  private final RemoteEventServiceClient remoteEventServiceClient;
  private final RemoteStatisticsReporter remoteUpdateSink;
  private final RequestConverter<RequestDataWire> requestConverter;
  /**
   * One pooled client per instance, allowing at most 10 connections to the same route.
   */
  private final HttpClient httpClient = createHttpClient();
  /**
   * Unknown JSON fields are ignored. AUTO_CLOSE_SOURCE is off, so the finally block in
   * fetchRemoteUpdates is what closes the response stream.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

  @Inject
  public RemoteUpdateFetcher(@Named("default") XRebelExecutorService executorService,
                             RemoteEventService remoteEventService,
                             RemoteEventServiceClient remoteEventServiceClient,
                             RemoteStatisticsReporter remoteUpdateSink,
                             RequestConverter<RequestDataWire> requestConverter) {
    this.executorService = executorService;
    this.remoteEventService = remoteEventService;
    this.remoteEventServiceClient = remoteEventServiceClient;
    this.remoteUpdateSink = remoteUpdateSink;
    this.requestConverter = requestConverter;
  }

  /**
   * The work runs on the executor. Any IOException, URISyntaxException or IllegalStateException
   * from the fetch surfaces to callers as an ExecutionException from Future.get.
   */
  public Future<List<RequestDataWire>> submitRemoteUpdates(final HttpIOQuery query,
                                                           final UUID eventId,
                                                           final UUID oldParentId,
                                                           final UUID newParentId) {
    return executorService.getExecutor().submit(new Callable<List<RequestDataWire>>() {
      @Override
      public List<RequestDataWire> call() throws Exception {
        return fetchRemoteUpdates(query, eventId, oldParentId, newParentId);
      }
    });
  }

  private List<RequestDataWire> fetchRemoteUpdates(final HttpIOQuery query,
                                                   final UUID eventId,
                                                   final UUID oldParentId,
                                                   final UUID newParentId) throws IOException, URISyntaxException {
    RequestContext localContext = remoteEventService.takeRequestContext(eventId);
    if (localContext != null) {
      // the bundle never keeps a context whose caller is in this JVM, so nothing else forgets it
      remoteEventService.finishRemoteEvent(localContext);
      logger.debug("Got local remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);
      // The list starts with the local context itself, then its async contexts as gathered by
      // collectUpdates, then the remote records of the context's own RemoteEvents.
      List<RequestDataWire> localRawDatum = ListFactory.newArrayList(requestConverter.toProtocolObject(localContext));
      collectUpdates(localContext.asyncContexts.toArray(new RequestContext[0]), localRawDatum);
      List<RequestDataWire> localRemoteUpdates = remoteEventServiceClient.getRemoteContexts(ListFactory.newArrayList(localContext));
      localRawDatum.addAll(localRemoteUpdates);
      // Statistics are recorded before remapping, so the sink sees the parent ids as received.
      sendUpdatesIfSameRoot(query, localRawDatum);
      remapParentIds(localRawDatum, oldParentId, newParentId);
      return localRawDatum;
    }

    logger.debug("Getting remote updates for {} {}", eventId, query.httpQueryInfo.urlNoParams);

    String realSecret = RequestInfoManager.REQUEST_KEY;
    URIBuilder uriBuilder = new URIBuilder(query.httpQueryInfo.urlNoParams + "/" + realSecret + "/internalUpdates");

    // The port from the URL is overridden only when defaultPort is positive.
    if (query.httpQueryInfo.defaultPort > 0) {
      uriBuilder.setPort(query.httpQueryInfo.defaultPort);
    }
    uriBuilder.addParameter("eventId", eventId.toString());
    HttpGet internalUpdatesGet = new HttpGet(uriBuilder.build());
    HttpResponse response = httpClient.execute(internalUpdatesGet);
    int statusCode = response.getStatusLine().getStatusCode();
    // A 403 or 404 whose body starts with "XRebel" gives an empty list. Every other non-200 status
    // throws. The finally block consumes the entity in both branches so the pooled connection is
    // released.
    if (statusCode != 200) {
      try {
        if ((statusCode == 403 || statusCode == 404) && isRemoteError(response, eventId)) {
          return Collections.emptyList();
        } else {
          throw new IllegalStateException("Remote server responded for " + eventId + " with: " + response.getStatusLine());
        }
      } finally {
        EntityUtils.consumeQuietly(response.getEntity());
      }
    }
    // The stream is closed in finally whether or not parsing succeeds.
    final InputStream content = response.getEntity().getContent();
    try {
      InternalUpdatesResponse updatesResponse = objectMapper.readValue(content, InternalUpdatesResponse.class);
      sendUpdatesIfSameRoot(query, updatesResponse.requests);
      logger.debug("Got remote update for {} {}", eventId, updatesResponse.requests);
      remapParentIds(updatesResponse.requests, oldParentId, newParentId);
      return updatesResponse.requests;
    } finally {
      content.close();
    }
  }

  /**
   * Walks depth first: every context is converted, but only stopped ones have their async children
   * and their RemoteEvents' records added after them.
   */
  private void collectUpdates(RequestContext[] localContext, List<RequestDataWire> result) {
    for (RequestContext collectorTree : localContext) {
      result.add(requestConverter.toProtocolObject(collectorTree));
      if (collectorTree.isStopped()) {
        collectUpdates(collectorTree.asyncContexts.toArray(new RequestContext[0]), result);
        for (RemoteEvent remoteEvent : collectorTree.getCollectorOrEmpty(RemoteEvent.class).getAll()) {
          result.addAll(remoteEvent.getRemoteContexts());
        }
      }
    }
  }

  /**
   * Reads the whole body to test its prefix, so the entity content is used up by the time the
   * caller's finally block consumes it.
   */
  private boolean isRemoteError(HttpResponse response, UUID eventId) throws IOException {
    HttpEntity httpEntity = response.getEntity();
    if (httpEntity != null) {
      final String responseBody = IOUtils.toString(httpEntity.getContent());
      if (responseBody.startsWith("XRebel")) {
        logger.warn("Error getting remote updates: remote responded for {} with {}, {}", eventId, response.getStatusLine(), responseBody);
        return true;
      }
    }
    return false;
  }

  private void sendUpdatesIfSameRoot(HttpIOQuery query, List<RequestDataWire> rawDatum) {
    if (isSameRootEvent(query)) {
      remoteUpdateSink.recordStatistics(rawDatum);
    }
  }

  private static HttpClient createHttpClient() {
    HttpClientBuilder builder = HttpClientBuilder.create();
    return builder.setMaxConnPerRoute(10).build();
  }

  /**
   * True only when the outgoing request carried a Root-Id equal, ignoring case, to its Event-Id,
   * meaning the caller was itself the trace root. A missing Event-Id gives false, because
   * equalsIgnoreCase(null) is false.
   */
  private boolean isSameRootEvent(HttpIOQuery query) {
    MutableHttpQueryInfo httpQueryInfo = query.httpQueryInfo;
    if (httpQueryInfo != null && httpQueryInfo.requestHeaders != null) {
      String rootId = findHeader(httpQueryInfo.requestHeaders, "X-Xrebel-Root-Id");
      String eventId = findHeader(httpQueryInfo.requestHeaders, "X-XRebel-Event-Id");
      return rootId != null && rootId.equalsIgnoreCase(eventId);
    }
    return false;
  }

  /**
   * Returns the first pair whose name matches ignoring case, and that pair's value may itself be
   * null. Returns null when no pair matches.
   */
  private String findHeader(Pair[] pairs, String header) {
    for (Pair pair : pairs) {
      if (header.equalsIgnoreCase(pair.name)) {
        return pair.value;
      }
    }
    return null;
  }

  /**
   * Replaces the remote parent id {@code oldId} with {@code newId} in the given requests.
   */
  private void remapParentIds(List<RequestDataWire> rawDatum, UUID oldId, UUID newId) {
    // oldId must not be null, since equals is called on it. When both ids match, there is nothing
    // to rewrite.
    if (oldId.equals(newId)) {
      return;
    }
    for (RequestDataWire requestDataWire : rawDatum) {
      if (oldId.equals(requestDataWire.remoteParentContextId)) {
        requestDataWire.remoteParentContextId = newId;
      }
    }
  }
}
