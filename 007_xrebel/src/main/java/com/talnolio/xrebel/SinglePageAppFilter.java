/*
 * Builds a request pipeline over collected request contexts: each context first passes through a
 * step that reports it to the stats collector and is returned unchanged. When the current servlet
 * request asks for filtering, a predicate step follows. It keeps only contexts whose HTTP request
 * data has the same client IP as the current request and the same set of user-agent header values.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Function;
import com.talnolio.xrebel.bundled.com.google.common.base.Predicate;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.stats.StatsCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class SinglePageAppFilter {

	private static final Logger LOG = LoggerFactory.getLogger("Updates");

	private final XrHttpServletRequest request;

	public SinglePageAppFilter(XrHttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The recording transform is added before the optional filter, so the stats step sits ahead of
	 * the filter in the pipeline. Without the filter parameter, the pipeline only adds the
	 * recording step.
	 */
	public RequestPipeline<RequestContext> applyFilter(List<RequestContext> requests, StatsCollector statsCollector) {
		RequestPipeline<RequestContext> sps = RequestPipeline.of(requests);
		sps = sps.transform(createRecordingFunction(statsCollector));
		List<RequestContext> registeredSinglePageRequests = new ArrayList<>();
		if (isFilterEnabled()) {
			sps = sps.filter(createSinglePageAppPredicate());
		}
		LOG.debug("Single page requests registered({}): {}", registeredSinglePageRequests.size(),
		          registeredSinglePageRequests);
		return sps;
	}

	private Function<RequestContext, RequestContext> createRecordingFunction(final StatsCollector statsCollector) {
		return new Function<RequestContext, RequestContext>() {

			@Override public RequestContext apply(@Nullable RequestContext input) {
				statsCollector.collect(input);
				return input;
			}
		};
	}

	/**
	 * The match is exact and case-sensitive: "filter=true" enables filtering, while "TRUE" or a
	 * missing parameter leaves it off.
	 */
	boolean isFilterEnabled() {
		String param = request.getParameter("filter");
		return param != null && param.equals("true");
	}

	private Predicate<RequestContext> createSinglePageAppPredicate() {
		return new Predicate<RequestContext>() {

			@Override public boolean apply(RequestContext requestContext) {
				if (isSinglePageAppRequest(requestContext)) {
					return true;
				}
				LOG.trace("Request {} was excluded by singlePageApp filter.", requestContext.contextId.toString());
				return false;
			}
		};
	}

	/**
	 * Request data that is not HTTP request data is always rejected. The IP check uses
	 * Objects.equals, so a null stored IP matches only a null remote address.
	 */
	boolean isSinglePageAppRequest(RequestContext spa) {
		if (spa.requestData instanceof HttpRequestData) {
			HttpRequestData requestData = (HttpRequestData)spa.requestData;
			if (hasSameUserAgents(requestData) &&
				java.util.Objects.equals(requestData.ip, request.getRemoteAddr())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses containsAll in both directions, so order and duplicates are ignored. For example,
	 * ["A","A"] matches ["A"], but ["A"] does not match ["A","B"].
	 */
	boolean hasSameUserAgents(HttpRequestData requestData) {
		List<String> requestUserAgents = getRequestUserAgents(requestData);
		List<String> servletUserAgents = getServletUserAgents();
		return requestUserAgents == null && servletUserAgents == null ||
			((requestUserAgents != null && requestUserAgents.containsAll(servletUserAgents)) &&
				servletUserAgents.containsAll(requestUserAgents));
	}

	/**
	 * Header names are matched case-insensitively, and the values of every matching entry are
	 * collected. Null headers give an empty list.
	 */
	@SuppressWarnings("boxing")
	List<String> getRequestUserAgents(HttpRequestData requestData) {
		List<String> agents = new ArrayList<>();
		if (requestData.requestHeaders == null)
			return agents;
		for (Map.Entry<String, List<String>> e : requestData.requestHeaders.entrySet()) {
			if ("user-agent".equalsIgnoreCase(e.getKey())) {
				agents.addAll(e.getValue());
			}
		}
		return agents;
	}

	/**
	 * A null header-name enumeration or a null value enumeration is treated as having no
	 * user-agent values.
	 */
	@SuppressWarnings("unchecked")
	List<String> getServletUserAgents() {
		List<String> agents = new ArrayList<>();
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames != null && headerNames.hasMoreElements()) {
			String header = headerNames.nextElement();
			if ("user-agent".equalsIgnoreCase(header)) {
				@SuppressWarnings("rawtypes")
				Enumeration values = request.getHeaders(header);
				if (values != null)
					agents.addAll(Collections.list(values));
			}
		}
		return agents;
	}
}
