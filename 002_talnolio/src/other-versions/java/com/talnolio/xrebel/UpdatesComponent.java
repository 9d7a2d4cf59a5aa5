/*
 * Serves long-poll updates: each call blocks in waitForData until request data is available or a
 * poll ends. It then returns converted request records, IO stats, queued reporting events and the
 * last request id seen. Licensed callers get every request's full record, narrowed to those with
 * the same IP and user agents when filter=true, while unlicensed callers get only a placeholder
 * for the newest request. Either way, the bundle is cleaned up to the last request id, and events
 * are polled only when the wait was not cancelled.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.IOStatsCollector;
import com.talnolio.xrebel.io.IOStatsProvider;
import com.talnolio.xrebel.licensing.LicenseService;
import com.talnolio.xrebel.remote.RemoteEventServiceClient;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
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
import com.talnolio.xrebel.stats.StatsManager;
import com.talnolio.xrebel.util.tuple.Pair2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Long-polling endpoint that returns the collected request data, IO stats and pending reporting events.
 */
@Singleton
public class UpdatesComponent implements Component {
  protected static final Logger log = LoggerFactory.getLogger("Updates");
  private final XRebelRequestBundle requestBundle;
  private final Reporting reporting;
  private final StatsManager statsManager;
  protected final Ref<LicenseService> licenseRef;
  private final RequestDataConverter requestDataConverter;
  private final IOManager ioManager;
  /**
   * Optional injection: this may stay null, in which case no request ids are skipped.
   */
  @Inject(optional = true)
  private RemoteEventServiceClient remoteEventClient;

  @Inject
  public UpdatesComponent(XRebelRequestBundle requestBundle,
                          Reporting reporting,
                          StatsManager statsManager,
                          Ref<LicenseService> licenseRef,
                          RequestDataConverter requestDataConverter,
                          IOManager ioManager) {
    this.requestBundle = requestBundle;
    this.reporting = reporting;
    this.statsManager = statsManager;
    this.licenseRef = licenseRef;
    this.requestDataConverter = requestDataConverter;
    this.ioManager = ioManager;
  }

  @Override
  public String getName() {
    return "updates";
  }

  @Override
  public ComponentResult handle(XrServletContext ctx, XrHttpServletRequest request, Route route)
    throws IOException
  {

    log.info("Handling UpdatesComponent for request: {}", request);

    // The bookmark is the last URL path segment parsed as a UUID. A segment such as updates fails
    // to parse and leaves it null, which waitForData and getRequests then receive.
    UUID bookmark = null;
    try {
      bookmark = UUID.fromString(StringUtils.lastSegment(request.getRequestURL().toString(), "/"));
    } catch (Exception e) {
      log.trace("Could not get bookmark: " + e);
    }

    Pair2<Boolean, List<RequestContext>> pair = waitForData(bookmark);

    // empty is true only when waitForData reports a cancelled poll; it then stops reporting events
    // from being polled below.
    boolean empty = !pair.first;
    List<RequestContext> requests = pair.second;

    UUID lastRequestId = null;
    List<RequestDataWire> requestsData = new ArrayList<RequestDataWire>();
    List stats = null;
    List<String> requestIds = new ArrayList<String>();

    boolean isLicensed = licenseRef.get().isLicensed();
    if (isLicensed) {
      long startUpdateRequest = System.currentTimeMillis();

      logRequestIds(requests);

      IOStatsProvider ioStatsCollector = new IOStatsCollector(statsManager, ioManager);
      // Ids named by the remote event client are dropped from the response, but those requests
      // still advance lastRequestId and feed the IO stats.
      Set<?> idsFound = remoteEventClient != null ? remoteEventClient.skippedIds(requests) : Collections.emptySet();

      for (RequestContext request2 : requests) {
        RequestDataWire req2wire = requestDataConverter.convert(request2, request2);
        if (!idsFound.contains(req2wire.id)) {
          // With filter=true, only requests whose origin shares the caller's user agents and IP
          // are kept. Only these ids are recorded, so the count on the later debug line stays 0
          // when unfiltered.
          if (isFiltered(request)) {
            if (matchesRequest(request, request2)) {
              requestsData.add(req2wire);
              requestIds.add(request2.contextId.toString());
            }
          } else {
            requestsData.add(req2wire);
          }
        }
        // Set for every request, skipped or filtered ones included, so the cleanup below also
        // discards them.
        lastRequestId = request2.requestData.requestId;
        // collect IO stats in any case
        ioStatsCollector.collect(request2);
      }

      log.debug("Single page requests registered({}): {}", requestIds.size(), requestIds);

      if (log.isTraceEnabled()) {
        log.trace("Data collected. Length = " + requestsData.size());
        log.trace(String.valueOf(requestsData));
      }
      stats = ioStatsCollector.getStats();

      if (requestsData.size() > 0) {
        log.debug("Time spent preparing updates response: {}", System.currentTimeMillis() - startUpdateRequest);
      }

    } else {
      // Without a license, only the newest request is sent, as a placeholder with its start,
      // length and id, empty lists and an N/A source. lastRequestId still moves to it, so earlier
      // requests are cleaned up as well.
      if (requests != null && !requests.isEmpty()) {
        RequestContext request2 = requests.get(requests.size() - 1);
        UnidentifiedSourceInfo sourceInfo = new UnidentifiedSourceInfo("N/A");
        requestsData.add(new RequestDataWire(request2.requestData.start, request2.requestData.length(), null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null, request2.requestData.requestId.toString(), 0L, sourceInfo, Boolean.FALSE, null, null, null));
        lastRequestId = request2.requestData.requestId;
      }
    }
    // Runs on both paths; lastRequestId is null here when no requests were seen.
    requestBundle.cleanup(lastRequestId);

    List events = Collections.emptyList();
    if (!empty) {

      events = reporting.pollAll();

      log.debug("Events to report: " + events.size());
    }
    return ComponentResult.of(new UpdatesResponse(requestsData, stats, events, lastRequestId == null ? null : lastRequestId.toString()));
  }

  private void logRequestIds(List<RequestContext> requests) {
    if (log.isDebugEnabled()) {
      List<String> ids = new ArrayList<String>(requests.size());
      for (RequestContext ctx : requests) {
        ids.add(ctx.contextId.toString());
      }
      log.debug("List of request ids ({}): {}", ids.size(), ids);
    }
  }

  /**
   * Holds the requestBundle monitor throughout, so concurrent calls enter this block one at a
   * time. If the bookmark's sink is still active, poll(1000) repeats up to 10 times while it stays
   * active. A non-empty getRequests(bookmark) list is then returned with true. Otherwise
   * poll(30000) decides: true means data arrived and is left for the next call, and false means
   * the wait was cancelled.
   */
  private Pair2<Boolean, List<RequestContext>> waitForData(UUID bookmark) {
    Pair2<Boolean, List<RequestContext>> pair;
    synchronized (requestBundle) {
      if (bookmark != null && CurrentSinks.isActive(bookmark.toString())) {
        log.info("Waiting for {} to finish.", bookmark);
        int pollCount = 0;
        while (pollCount < 10 && CurrentSinks.isActive(bookmark.toString())) {
          requestBundle.poll(1000);
          pollCount++;
        }
      }

      List<RequestContext> requests = requestBundle.getRequests(bookmark);

      if (!requests.isEmpty()) {
        log.debug("Data is immediately available");
        pair = Pair2.of(true, requests);
      } else {
        if (requestBundle.poll(30000)) {
          log.debug("Polling wait was completed, any data will be returned on next request");
          pair = Pair2.of(true, Collections.<RequestContext>emptyList());
        } else {
          log.debug("Polling was cancelled");
          pair = Pair2.of(false, Collections.<RequestContext>emptyList());
        }
      }
    }
    return pair;
  }

  /**
   * Only the exact parameter value true enables filtering; TRUE or 1 do not.
   */
  boolean isFiltered(XrHttpServletRequest request) {
    String filterParam = request.getParameter("filter");
    return filterParam != null && filterParam.equals("true");
  }

  /**
   * Non-HTTP request data never matches. The stored IP is compared with StringEquality.same
   * against the updates caller's remote address.
   */
  boolean matchesRequest(XrHttpServletRequest updatesRequest, RequestContext underReview) {
    if (underReview.requestData instanceof HttpRequestData) {
      HttpRequestData originRequest = (HttpRequestData)underReview.requestData;
      return sameUserAgents(updatesRequest, originRequest) && StringEquality.same(originRequest.ip, updatesRequest.getRemoteAddr());
    }
    return false;
  }

  /**
   * Compares the lists by containment in both directions, so order and duplicates are ignored: [A,
   * A] matches [A], and two empty lists match.
   */
  boolean sameUserAgents(XrHttpServletRequest updatesRequest, HttpRequestData originRequest) {
    List<String> originRequestUserAgents = userAgents(originRequest);
    List<String> updatesRequestUserAgents = requestUserAgents(updatesRequest);
    
    boolean sameUserAgents = 
      (originRequestUserAgents == null && updatesRequestUserAgents == null)
      || (originRequestUserAgents != null && originRequestUserAgents.containsAll(updatesRequestUserAgents) 
          && updatesRequestUserAgents != null && updatesRequestUserAgents.containsAll(originRequestUserAgents));

    return sameUserAgents;
  }
  
  /**
   * Header names are matched case-insensitively and values from every matching entry are combined;
   * a null header map gives an empty list, never null.
   */
  List<String> userAgents(HttpRequestData originRequest) {
    List<String> result = new ArrayList<String>();
    
    if (originRequest.requestHeaders == null) return result;
    
    for (Map.Entry<String, List<String>> entry : originRequest.requestHeaders.entrySet()) {
      if ("user-agent".equalsIgnoreCase(entry.getKey())) {
        result.addAll(entry.getValue());
      }
    }
    
    return result;
  }
  
  /**
   * Null enumerations from the request are tolerated and yield an empty list rather than an
   * exception.
   */
  List<String> requestUserAgents(XrHttpServletRequest updatesRequest) {
    List<String> result = new ArrayList<String>();
    
    Enumeration<String> headerNames = updatesRequest.getHeaderNames();
    while (headerNames != null && headerNames.hasMoreElements()) {
      String name = headerNames.nextElement();
      if ("user-agent".equalsIgnoreCase(name)) {
        Enumeration<String> headers = updatesRequest.getHeaders(name);
        if (headers != null) {
          result.addAll(Collections.list(headers));
        }
      }
    }
    
    return result;
  }
}
