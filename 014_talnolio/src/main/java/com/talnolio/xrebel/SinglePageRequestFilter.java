/*
 * Wraps the polled request contexts in a pipeline that first hands each one to a RequestCollector.
 * When the current request carries filter=true, the pipeline then drops contexts recorded from a
 * different HTTP client. A context counts as the same client when its stored IP equals the current
 * remote address and its user-agent header values equal the current request's as sets. The only
 * state is the current request, held from construction, so each instance serves exactly one
 * incoming request.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.bundled.com.google.common.base.Predicate;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.ObjectUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.stats.RequestCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Filter that, when the current request asks for it with filter=true, keeps only request contexts
 * coming from the same client (same IP address and user agents) as the current request.
 * Resulting pipeline is then consumed and builds list of wires that are sent back to UI (for e.g. as response to 'updates' command).
 */
public class SinglePageRequestFilter {

  private final static Logger log = LoggerFactory.getLogger("Updates");

  private final XrHttpIntegrationRequest request;

  public SinglePageRequestFilter(final XrHttpIntegrationRequest request) {
    this.request = request;
  }

  /**
   * The recording transform is added before the optional filter, so contexts the filter later
   * drops still pass through the collector.
   */
  public RequestPipeline<RequestContext> filterRequests(List<RequestContext> requests, final RequestCollector collector) {
    RequestPipeline<RequestContext> pipeline = RequestPipeline.of(requests)
          .transform(recordingFunction(collector));

    List<UUID> registeredRequests = new ArrayList<UUID>();
    if (isSinglePageRequest()) {
      pipeline = pipeline.filter(singlePageFilter());
    }
    
    log.debug("Single page requests registered({}): {}", registeredRequests.size(), registeredRequests);
    return pipeline;
  }

  /**
   * Identity step used only for its side effect: each context reaches collector.collectRequest,
   * and the same object continues down the pipeline.
   */
  private Function<RequestContext, RequestContext> recordingFunction(final RequestCollector collector) {
    return new Function<RequestContext, RequestContext>() {
      @Override
      public RequestContext apply(@Nullable RequestContext input) {
        collector.collectRequest(input);
        return input;
      }
    };
  }

  /**
   * A null request, a missing parameter or a failure while reading it all mean no filtering. Only
   * the exact lowercase value "true" enables it, so "TRUE" does not.
   */
  @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
  boolean isSinglePageRequest() {
    try {
      if (request == null) return false;
      final String param = request.getParameter("filter");
      return param != null && param.equals("true");
    }
    catch (Exception e) {
      log.warn("Failed to verify whether request is single page, defaulting to false", e);
      return false;
    }

  }

  private Predicate<RequestContext> singlePageFilter() {
    return new Predicate<RequestContext>() {
      @Override
      public boolean apply(RequestContext input) {
        if (matchesRequest(input)) {
          return true;
        } else {
          log.trace("Request {} was excluded by singlePageApp filter.", input.contextId.toString());
          return false;
        }
      }
    };
  }

  /**
   * Contexts whose data is not HttpRequestData never match, so with filtering on they are always
   * dropped. ObjectUtils.equals counts two null IPs as equal.
   */
  boolean matchesRequest(RequestContext input) {
    if (input.requestData instanceof HttpRequestData) {
      HttpRequestData httpData = (HttpRequestData) input.requestData;

      return sameUserAgents(httpData) && ObjectUtils.equals(httpData.ip, request.getRemoteAddr());
    } else {
      return false; // non-HTTP data is left out
    }
  }

  /**
   * The two-way containsAll compares the lists as sets, ignoring order and repeats. For example,
   * [A, A] against [A] matches, [A] against [A, B] does not, and two empty lists match.
   */
  boolean sameUserAgents(HttpRequestData httpData) {
    final List<String> httpDataUserAgents = userAgentsOf(httpData);
    final List<String> requestUserAgents = requestUserAgents();
    return requestUserAgents == null || (httpDataUserAgents != null && 
        httpDataUserAgents.containsAll(requestUserAgents) && 
        requestUserAgents.containsAll(httpDataUserAgents));
  }

  /**
   * Collects the values of every header entry whose name equals "user-agent" ignoring case, so
   * keys that differ only in case are merged. A null header map yields an empty list.
   */
  List<String> userAgentsOf(HttpRequestData httpData) {
    List<String> values = new ArrayList<String>();
    if (httpData.requestHeaders == null) return values;

    for (Map.Entry<String, List<String>> entry : httpData.requestHeaders.entrySet()) {
      if ("user-agent".equalsIgnoreCase(entry.getKey())) {
        values.addAll(entry.getValue());
      }
    }
    return values;
  }

  /**
   * Same gathering from the live request. A null name or value enumeration contributes nothing,
   * and each header value is cast to String.
   */
  List<String> requestUserAgents() {
    final List<String> values = new ArrayList<String>();
    for (Enumeration<?> headerNames = request.getHeaderNames();
         headerNames != null && headerNames.hasMoreElements();) {
      final String name = (String) headerNames.nextElement();
      if ("user-agent".equalsIgnoreCase(name)) {
        Enumeration<?> headers = request.getHeaders(name);
        if (headers != null) {
          for (Object header : Collections.list(headers)) {
            values.add((String) header);
          }
        }
      }
    }
    return values;
  }

}
