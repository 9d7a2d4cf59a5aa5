/*
 * Serves the long-polling "updates" endpoint that hands collected request data to the client.
 * service reads a bookmark UUID from the last URL segment, and waitForRequests waits on the
 * request bundle for requests after it. When the license reports online, the contexts are filtered
 * for the page, converted to wire objects and paired with I/O stats. The bundle is then cleaned up
 * to the last returned context. Pending reporting events are added unless the poll was cancelled,
 * and a placeholder entry stands in when no data was collected. The reply carries the last
 * returned context id as a string.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.XRebelRequestBundle;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;
import com.talnolio.xrebel.sdk.protocol.UnidentifiedSourceInfo;
import com.talnolio.xrebel.sdk.protocol.UpdatesResponse;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.util.Ref;
import com.talnolio.xrebel.stats.IOStatsCollector;
import com.talnolio.xrebel.stats.StatsCollector;
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Singleton
public class UpdatesComponent implements ApiEndpoint {

  protected static final Logger log = LoggerFactory.getLogger("Updates");

  private final XRebelRequestBundle requestBundle;
  private final Reporting reporting;
  private final StatsManager statsManager;
  protected final Ref<LicenseService> licenseRef;
  private final RequestDataConverter wireConverter;
  private final IOManager ioManager;

  @Inject
  public UpdatesComponent(XRebelRequestBundle requestBundle, Reporting reporting, StatsManager stats, Ref<LicenseService> licenseRef, RequestDataConverter wireConverter, IOManager ioManager) {
    this.requestBundle = requestBundle;
    this.reporting = reporting;
    this.statsManager = stats;
    this.licenseRef = licenseRef;
    this.wireConverter = wireConverter;
    this.ioManager = ioManager;
  }

  @Override
  public String getName() {
    return "updates";
  }

  @Override
  public ResponseBody service(XrServletContext ctx, XrHttpServletRequest request, ApiRequest apiRequest) throws IOException {
    log.info("Handling UpdatesComponent for request: {}", request);

    // left is true when data was found or the poll wait completed, and false when the poll was
    // cancelled; timeout is its inverse.
    Pair<Boolean, List<RequestContext>> timeoutAndRequests = readBookmark(request);

    boolean timeout = !timeoutAndRequests.left;
    List<RequestContext> contexts = timeoutAndRequests.right;

    List<RequestDataWire> updateDataList = null;
    List stats = null;
    // When the license is not online, no conversion happens and both lists stay null, but the
    // contexts are still passed to cleanup below.
    if (licenseRef.get().isOnline()) {
      StatsCollector statsCollector = new IOStatsCollector(statsManager, ioManager);
      logRequestIds(contexts);

      RequestCollector<RequestContext> collector = new SinglePageAppFilter(request).applyFilter(contexts, statsCollector);

      updateDataList = collectUpdates(collector);
      stats = statsCollector.getStats();
    }

    // This is null when no contexts came back, and cleanup receives that null as it is.
    UUID lastDrained = lastContextId(contexts);
    requestBundle.cleanup(lastDrained);

    List events = Collections.emptyList();

    // Events are not polled when the poll was cancelled.
    if (!timeout) {
      events = reporting.pollAll();
      log.debug("Events to report: " + events.size());
    }

    // This is null only when offline. With contexts it becomes one placeholder that carries the
    // last context id; without contexts it becomes an empty list. Online with nothing collected
    // still yields an empty list.
    if (updateDataList == null) {
      updateDataList = placeholderList(lastDrained);
    }

    return ResponseBody.ofJson(new UpdatesResponse(updateDataList, stats, events, lastDrained == null ? null : lastDrained.toString()));
  }

  /**
   * Parses the URL segment after the last slash as a UUID. If that fails, for example because the
   * URL ends in "updates", the error is logged at trace level and the bookmark stays null.
   */
  private Pair<Boolean, List<RequestContext>> readBookmark(XrHttpServletRequest request) {
    UUID bookmark = null;
    try {
      bookmark = UUID.fromString(StringUtils.substringAfterLast(request.getRequestURL().toString(), "/"));
    } catch (Exception e) {
      log.trace("Could not get bookmark: " + e);
    }

    return waitForRequests(bookmark);
  }


  List<RequestDataWire> placeholderList(UUID lastDrained) {
    if (lastDrained != null) {
      return Collections.singletonList(placeholder(lastDrained));
    }
    return Collections.emptyList();
  }

  /**
   * Converts each context through wireFunction in the collector's order. The time spent is logged
   * only when the list is not empty.
   */
  private List<RequestDataWire> collectUpdates(RequestCollector<RequestContext> collector) {
    long timestamp = System.currentTimeMillis();

    List<RequestDataWire> L = collector
        .transform(wireFunction)
        .toList();

    if (log.isTraceEnabled()) {
      log.trace("Data collected. Length = " + L.size());
      log.trace(String.valueOf(L));
    }

    if (L.size() > 0) {
      log.debug("Time spent preparing updates response: {}", (System.currentTimeMillis() - timestamp));
    }

    return L;
  }


  private void logRequestIds(List<RequestContext> requestContexts) {
    if (log.isDebugEnabled()) {
      List<String> stringIds = new ArrayList<>(requestContexts.size());
      for (RequestContext ctx : requestContexts) {
        stringIds.add(ctx.contextId.toString());
      }

      log.debug("List of request ids ({}): {}", stringIds.size(), stringIds);
    }
  }

  /**
   * Runs while holding the bundle's monitor. If the bookmark's sink is still active, it polls for
   * 1000 ms at a time, at most 10 times, until the sink stops. Contexts that are available are
   * then returned at once. Otherwise it polls once for up to 30000 ms and returns an empty list
   * either way, with the poll result as the flag.
   */
  private Pair<Boolean, List<RequestContext>> waitForRequests(UUID bookmark) {
    synchronized (requestBundle) {
      if (bookmark != null && CurrentSinks.isActive(bookmark.toString())) {
        log.info("Waiting for {} to finish.", bookmark);
        int counter = 0;
        while (counter < 10 && CurrentSinks.isActive(bookmark.toString())) {
          requestBundle.poll(1000);
          counter++;
        }
      }

      List<RequestContext> contexts = requestBundle.getRequests(bookmark);

      if (!contexts.isEmpty()) {
        log.debug("Data is immediately available");
        return Pair.of(true, contexts);
      }

      // Data that arrives during this wait is not read here; the flag only tells service whether
      // to poll events.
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
   * Builds a wire entry that holds only the bookmark id, with zero numbers, empty lists, null
   * fields and "N/A" source info.
   */
  private RequestDataWire placeholder(UUID bookmark) {

    UnidentifiedSourceInfo placeholderInfo = new UnidentifiedSourceInfo("N/A");

    return new RequestDataWire(
        0L, null,
        Collections.emptyList(),
        Collections.emptyList(),
        Collections.emptyList(),
        null,
        bookmark.toString(),
        0L, placeholderInfo,
        false,
        null, null, null, null
    );
  }


  /**
   * This field is initialised before the constructor runs, but wireConverter is read only when
   * apply is called, so it is set by then.
   */
  private Function<RequestContext, RequestDataWire> wireFunction = new Function<RequestContext, RequestDataWire>() {
    @Override
    public RequestDataWire apply(RequestContext input) {
      return wireConverter.convert(input);
    }
  };


  /**
   * Returns the context id of the last element, or null for a null or empty list.
   */
  private UUID lastContextId(List<RequestContext> requests) {
    if (requests == null || requests.isEmpty()) return null;
    return requests.get(requests.size() - 1).contextId;
  }
}
