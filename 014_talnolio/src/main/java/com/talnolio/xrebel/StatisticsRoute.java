/*
 * Handles the statistics route. GET, on any path, returns the provider's statistics map as JSON,
 * or an empty map when no provider is bound, and afterwards asks the flusher, if bound, to report.
 * POST to the single segment "events" reads a UiEvent JSON body and passes its name to the UI
 * event aggregator. Optional collaborators are stored as null when absent, and every other method
 * or path raises an XRex error.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.reporting.StatisticsProvider;
import com.talnolio.xrebel.reporting.UiEventStatistics;
import com.talnolio.xrebel.reporting.sdk.UiEvent;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.stats.StatsFlusher;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

@Singleton
public class StatisticsRoute implements RouteHandler {

  protected final static Logger log = LoggerFactory.getLogger("Statistics");

  @Nullable
  private final UiEventStatistics eventAggregator;
  @Nullable
  private final StatisticsProvider statsProvider;
  @Nullable
  private final StatsFlusher statsFlusher;

  @Inject
  public StatisticsRoute(UiEventStatistics eventAggregator,
                         Optional<StatisticsProvider> statsProvider,
                         Optional<StatsFlusher> statsFlusher) {
    this.eventAggregator = eventAggregator;
    this.statsProvider = statsProvider.orNull();
    this.statsFlusher = statsFlusher.orNull();
  }

  @Override
  public String getName() {
    return "statistics";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) {
    if ("GET".equals(request.getMethod())) {
      return getStatistics();
    }

    // Only a path of exactly one segment named "events" qualifies; "events/x" has two segments and
    // falls through to the error below.
    if ("POST".equals(request.getMethod()) && path.getSegmentCount() == 1 && "events".equals(path.getSegment())) {
      // Requests that are not servlet requests get 204 without any body being read, so no event is
      // recorded for them.
      if (request instanceof XrHttpServletRequest) {
        return recordEvent((XrHttpServletRequest)request);
      }
      return WebResponse.ofStatus(204);
    }

    throw XRex.error("Method not allowed");
  }

  private WebResponse getStatistics() {
    Map<String, Object> statistics = Collections.emptyMap();
    if (statsProvider != null) {
      statistics = statsProvider.getStatistics();
    }
    WebResponse response = WebResponse.ofJson(statistics);
    // Reporting happens only once the JSON response exists with a 2xx status, so statistics are
    // flushed only alongside a successful reply.
    if (statsFlusher != null && isSuccess(response.status)) {
      statsFlusher.reportStatistics();
    }
    return response;
  }


  private boolean isSuccess(int status) {
    return status >= 200 && status < 300;
  }

  /**
   * Parse UI event from request body and forward it to {@link #eventAggregator}.
   *
   * @param request current request
   * @return successful HTTP response
   */
  private WebResponse recordEvent(XrHttpServletRequest request) {
    try {
      // A fresh default mapper is built on each call, without the custom serializers that
      // ObjectMapperFactory registers.
      ObjectMapper mapper = new ObjectMapper();
      UiEvent event = mapper.readValue(request.getReader(), UiEvent.class);

      // A body without a name is rejected with an error. A malformed body surfaces as an
      // IOException, which is rethrown as an XRex error below.
      if (event.name == null) {
        throw XRex.error("Event name must be set.");
      }
      eventAggregator.onUiEvent(event.name);

      return WebResponse.ofStatus(204);

    }
    catch (IOException e) {
      throw XRex.error("Error parsing UI event for aggregation", e);
    }
  }
}
