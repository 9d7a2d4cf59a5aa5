/*
 * Serves the updates long-poll. The last request id the client saw is read from the final URL
 * segment, and newer request contexts are fetched from the shared request bundle. When licensed,
 * those contexts are recorded for IO statistics, optionally narrowed to the caller's client,
 * converted to wires and joined by remote contexts. Afterwards the handled contexts are cleaned
 * up, queued events are drained unless the poll came back empty-handed, contexts are marked seen,
 * and an UpdatesResponse carries the wires, events and last id. Server-side requests only take
 * what is ready; other requests block on the bundle for up to about 40 seconds.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.LicenseManager;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.protocol.LogData;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.UpdatesResponse;
import com.talnolio.xrebel.sdk.protocol.source.UnidentifiedSourceInfo;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.stats.BookmarkTracker;
import com.talnolio.xrebel.stats.IOStatsCollector;
import com.talnolio.xrebel.stats.ContextRecorder;
import com.talnolio.xrebel.stats.RequestCollector;
import com.talnolio.xrebel.stats.RequestListener2;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Singleton
public class UpdatesRoute implements RouteHandler {

  protected final static Logger log = LoggerFactory.getLogger("Updates");

  private final XRebelRequestBundle requestBundle;
  private final EventQueue eventQueue;
  private final StatsManager statsManager;
  private final LicenseManager licenseManager;
  private final RequestDataConverter requestDataConverter;
  private final XRebelRuntime runtime;

  /**
   * This and the other Optional-injected collaborators below are null when not bound, and every
   * use checks for that.
   */
  @Nullable
  private final ContextRecorder contextRecorder;
  @Nullable
  private final RequestListener2 requestListener;
  @Nullable
  private final BookmarkTracker bookmarkTracker;

  @Nullable
  private final RemoteEventServiceClient remoteEventClient;

  @Inject
  public UpdatesRoute(XRebelRequestBundle requestBundle,
                      EventQueue eventQueue,
                      StatsManager statsManager,
                      LicenseManager licenseManager,
                      RequestDataConverter requestDataConverter,
                      XRebelRuntime runtime,
                      Optional<ContextRecorder> contextRecorder,
                      Optional<RequestListener2> requestListener,
                      Optional<BookmarkTracker> bookmarkTracker,
                      Optional<RemoteEventServiceClient> remoteEventClient) {
    this.requestBundle = requestBundle;
    this.eventQueue = eventQueue;
    this.statsManager = statsManager;
    this.licenseManager = licenseManager;
    this.requestDataConverter = requestDataConverter;
    this.runtime = runtime;
    this.contextRecorder = contextRecorder.orNull();
    this.requestListener = requestListener.orNull();
    this.bookmarkTracker = bookmarkTracker.orNull();
    this.remoteEventClient = remoteEventClient.orNull();
  }

  @Override
  public String getName() {
    return "updates";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {
    log.info("Handling /updates request: {}", request);

    // this thing fetches request contexts (raw data collected from instrumentation)

    Pair<Boolean, List<RequestContext>> polledRequests = pollRequests(request);
    // left is false both when a blocking poll was cancelled and when a server-side take found
    // nothing, so either case counts as timed out.
    boolean timedOut = !polledRequests.left;
    List<RequestContext> requests = polledRequests.right;

    List<RequestDataWire> dataWires = null;
    // Taken from the unfiltered list, so cleanup and the response bookmark cover every polled
    // context, including those the single-page filter drops.
    UUID lastId = lastRequestId(requests);

    // Without a license, dataWires stays null and is replaced below by a placeholder wire.
    if (licenseManager.getLicensing().isLicensed()) {
      RequestCollector collector = new IOStatsCollector(statsManager);
      logRequestIds(requests);

      RequestPipeline<RequestContext> requestContextPipeline = new SinglePageRequestFilter(request).filterRequests(requests, collector);

      // The listener gets the full polled list, not the filtered pipeline.
      if (requestListener != null) {
        requestListener.report(requests);
      }

      // this thing transforms raw data into XRebel wires

      dataWires = requestContextPipeline
            .transform(contextTracker)
            .transform(contextToWire)
            .toList();

      if (log.isTraceEnabled()) {
        log.trace("Data collected. Length = " + dataWires.size());
        log.trace(String.valueOf(dataWires));
      }

      if (remoteEventClient != null) {
        // The wires are copied before remote contexts are appended, so the append goes to a list
        // built here rather than to the one toList returned.
        dataWires = ListFactory.copyOf(dataWires);
        dataWires.addAll(remoteEventClient.getRemoteContexts(requestContextPipeline.toList()));
      }

      // Flushed only after the wire list was built, so the statistics cover every context that
      // passed through the recording step.
      collector.flush();
    }

    // remove data structures for handled request contexts
    requestBundle.cleanup(lastId);

    List events;

    // On a timeout the event queue is left untouched, so its events go out with the next response
    // instead of being lost.
    if (!timedOut) {
      events = eventQueue.drain();
      log.debug("Events to updateStats: " + events.size());
    } else {
      // nothing to send if connection timed out
      events = Collections.emptyList();
    }

    // there can be responses without data/events,

    if (dataWires == null) {
      // For example, unlicensed with contexts up to id X, the response holds one placeholder wire
      // for X. With no contexts at all, the list is empty.
      dataWires = dataWiresFor(lastId);
    }

    markRequestsSeen(requests);
    UpdatesResponse responseContent = new UpdatesResponse(dataWires, events, lastId);
    return WebResponse.ofJson(responseContent);
  }

  /**
   * For a URL ending in "/updates/<uuid>", the text after the last slash is parsed. A trailing
   * slash or any segment that is not a UUID makes fromString throw, and the bookmark stays null.
   */
  private Pair<Boolean, List<RequestContext>> pollRequests(XrHttpIntegrationRequest request) {
    UUID lastRequestId = null;
    try { // presume it is a local request
      String lastId = StringUtils.substringAfterLast(request.getRequestURL().toString(), "/");
      lastRequestId = UUID.fromString(lastId);
    }
    catch (Exception e) {
      log.trace("Could not get bookmark: " + e);
    }

    Pair<Boolean, List<RequestContext>> requests;
    // Server-side requests never block; every other request waits on the bundle.
    if (request instanceof XrHttpServerRequest) {
      requests = takeRequests(lastRequestId);

    } else {
      requests = waitForRequests(lastRequestId);
    }
    return requests;
  }

  List<RequestDataWire> dataWiresFor(UUID lastId) {
    if (lastId != null) {
      return Collections.singletonList(placeholderWire(lastId));
    } else {
      return Collections.emptyList();
    }
  }

  private void logRequestIds(List<RequestContext> result) {
    if (log.isDebugEnabled()) {
      final List<String> ids = new ArrayList<String>(result.size());
      for (RequestContext requestContext : result) {
        ids.add(requestContext.contextId.toString());
      }
      log.debug("List of request ids ({}): {}", ids.size(), ids);
    }
  }

  /**
   * Holds the bundle's monitor throughout. If the bookmarked request is still active, it polls in
   * 1000 ms steps up to 10 times (about 10 s) until it finishes. Available contexts are returned
   * at once. Otherwise one 30000 ms poll decides the outcome: true means the wait completed and
   * data comes on the next call, false means cancelled, which the caller treats as a timeout.
   */
  private Pair<Boolean, List<RequestContext>> waitForRequests(UUID lastRequestId) {
    synchronized (requestBundle) {
      if (CurrentSinks.isActive(lastRequestId)) {
        log.info("Waiting for {} to finish.", lastRequestId);
        for (int i = 0; i < 10; i++) { // wait for at most 10 seconds
          if (CurrentSinks.isActive(lastRequestId)) {
            requestBundle.poll(1000);
          } else {
            break;
          }
        }
      }

      final List<RequestContext> requests = requestBundle.getRequests(lastRequestId);
      if (!requests.isEmpty()) {
        log.debug("Data is immediately available");
        return Pair.of(true, requests);
      }

      if (requestBundle.poll(30000)) {
        log.debug("Polling wait was completed, any data will be returned on next request");
        return Pair.of(true, Collections.<RequestContext>emptyList());
      } else {
        log.debug("Polling was cancelled");
        return Pair.of(false, Collections.<RequestContext>emptyList());
      }
    }
  }

  /**
   * Non-blocking counterpart: an empty result is reported as false, so the caller sends no events
   * for it.
   */
  private Pair<Boolean, List<RequestContext>> takeRequests(UUID lastRequestId) {
    synchronized (requestBundle) {
      final List<RequestContext> requests = requestBundle.getRequests(lastRequestId);
      if (!requests.isEmpty()) {
        log.trace("Data is immediately available");
        return Pair.of(true, requests);
      }

      log.trace("Polling was cancelled");
      return Pair.of(false, Collections.<RequestContext>emptyList());
    }
  }

  /**
   * The loop does nothing unless a bookmark tracker is bound.
   */
  private void markRequestsSeen(List<RequestContext> requests) {
    for (RequestContext context : requests) {
      final UUID requestId = context.contextId;
      if (bookmarkTracker != null) {
        bookmarkTracker.onRequestEnd(requestId);
      }
    }
  }

  /**
   * "Empty wire" that carries only the given request id and the runtime's instance id.
   */
  private RequestDataWire placeholderWire(UUID lastRequestId) {
    // Zero timings and empty collections fill every data slot, both flags are false, and the
    // trailing nulls leave the remaining parts unset.
    final UnidentifiedSourceInfo sourceInfo = new UnidentifiedSourceInfo("N/A");

    return new RequestDataWire(0l, 0l, Collections.emptyList(), new LogData(),
          Collections.emptyList(), Collections.emptyList(),
          Collections.emptyList(), lastRequestId, 0L, sourceInfo,
          false, false, runtime.getInstanceId(), null, null, null, null);
  }

  /**
   * The anonymous function reads requestDataConverter when applied, not when created, so it works
   * even though this initializer runs before the constructor assigns that field.
   */
  private Function<RequestContext, RequestDataWire> contextToWire = new Function<RequestContext, RequestDataWire>() {
    @Override
    public RequestDataWire apply(RequestContext input) {
      return requestDataConverter.buildRequestData(input);
    }
  };

  /**
   * Passes each context through unchanged, recording it first when a context recorder is bound.
   */
  private Function<RequestContext, RequestContext> contextTracker = new Function<RequestContext, RequestContext>() {
    @Override
    public RequestContext apply(RequestContext input) {
      if (contextRecorder != null) {
        contextRecorder.onRequest(input);
      }
      return input;
    }
  };

  /**
   * The final element's id becomes the bookmark. A null or empty list gives null, which both
   * cleanup and dataWiresFor accept.
   */
  private UUID lastRequestId(List<RequestContext> requests) {
    if  (requests != null && !requests.isEmpty()) {
      return requests.get(requests.size() - 1).contextId;

    } else {
      return null;
    }
  }
}
