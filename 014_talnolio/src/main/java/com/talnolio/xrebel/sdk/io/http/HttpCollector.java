/*
 * Turns instrumented HTTP requests into HttpIOQuery records and hands them to the shared
 * IOCollector. registerRequest builds the query with a stack snapshot and notifies the optional
 * query listener. updateQueryRequestInfo and finishRequest let HttpQueryBuilder fill in the query.
 * addSubRequest, or onError on failure, finally adds it to the collector. A null query from
 * registration makes every later step do nothing.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.BugsnagThreadIdentifier;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.io.QueryCollectionMonitor;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Singleton
public final class HttpCollector {
	private static final Logger log = LoggerFactory.getLogger("HTTP");

	/**
	 * Assigned in the constructor, so getInstance returns null until the injector has built an
	 * instance, and each later construction replaces it.
	 */
	private static HttpCollector INSTANCE;

	private final IOCollector underlying;
	private final HttpQueryBuilder queryBuilder;

	/**
	 * Read once from the configuration at construction.
	 */
	public final int maxBodyLength;

	private final @Nullable WebServiceCallListener callListener;
	private final @Nullable IOQueryListener queryListener;

	public static HttpCollector getInstance() {
		return INSTANCE;
	}

	@Inject
	public HttpCollector(IOCollector httpCollector, HttpQueryBuilder queryBuilder, RebelConfiguration configuration, Optional<WebServiceCallListener> notifierOpt, Optional<IOQueryListener> queryListenerOpt) {
		this.underlying = httpCollector;
		this.queryBuilder = queryBuilder;
		this.maxBodyLength = configuration.maxBodyLength;
		this.callListener = notifierOpt.orNull();
		this.queryListener = queryListenerOpt.orNull();
		INSTANCE = this;
	}

	/**
	 * Handle IOException related to HTTP connection.
	 */
	public void onError(HttpIOQuery query, XrIoHttpRequest req, IOException e) {
		// With a null query only this log line runs. Otherwise the error is recorded before
		// addSubRequest, so the collected query already carries the exception and the message.
		log.trace("connection error for {}: {}", query, e);

		if (query != null) {
			setErrorResponse(query, e, req.__xr__getTime());
			addSubRequest(query, req);
		}
	}

	public void setErrorResponse(HttpIOQuery query, IOException e, TimeMeasurement time) {
		e.getStackTrace();

		if (query == null) {
			return;
		}

		// A zero or negative measurement leaves the query's existing duration in place.
		if (time.durationInNanos > 0) {
			query.duration = time.durationInNanos;
		}

		query.exception = e;

		// Chooses the message from the exception type: UnknownHostException gives "Unknown host",
		// SocketTimeoutException gives "Timeout", and any other IOException gives "Connection
		// error".
		if (e instanceof UnknownHostException) {
			query.httpQueryInfo.responseMessage = "Unknown host";
		} else if (e instanceof SocketTimeoutException) {
			query.httpQueryInfo.responseMessage = "Timeout";
		} else {
			query.httpQueryInfo.responseMessage = "Connection error";
		}
	}

	/**
	 * @return HttpIOQuery or null if the request is excluded or query collection is already active.
	 * If this method returns non-null object it should be passed to {@link #addSubRequest(HttpIOQuery, XrIoHttpRequest)}.
	 */
	public HttpIOQuery registerRequest(XrIoHttpRequest request) {
		// Also returns null while QueryCollectionMonitor is active, the same guard HBaseCollector
		// applies before adding queries.
		if (isExcluded(request) || QueryCollectionMonitor.isActive()) {
			return null;
		}

		log.trace("registering http request - {}", request.__xr__url());
		HttpIOQuery query = queryBuilder.initIOQuery(request, underlying.stackProvider().getStackSnapshot());

		// The listener receives the query right after it is built, before the builder adds
		// response data.
		if (queryListener != null) {
			queryListener.registerQuery(query);
		}

		return query;
	}

	/**
	 * Does nothing if the query is null.
	 */
	public void finishRequest(HttpIOQuery query, XrIoHttpRequest req) {
		if (isExcluded(req)) {
			return;
		}

		// Only updates the query, and does not add it to the collector; that happens in
		// addSubRequest.
		if (query != null) {
			queryBuilder.updateIOQuery(query, req);
		}
	}

	public void addSubRequest(HttpIOQuery query, XrIoHttpRequest req) {
		if (isExcluded(req)) {
			return;
		}

		if (query == null) {
			return;
		}

		// The call listener runs before the query is added to the collector.
		if (callListener != null) {
			callListener.afterCall(req, query);
		}

		underlying.add(query);
	}

	public void addRequest(AbstractIoHttpRequest httpConnection) {
		HttpIOQuery query = registerRequest(httpConnection);
		// The query is stored even when it is null, so the connection's __xr__getIoQuery shows
		// whether registration was skipped.
		httpConnection.__xr__setIoQuery(query);

		if (query != null) {
			queryBuilder.updateIOQuery(query, httpConnection);
		}
	}

	private boolean isExcluded(XrIoHttpRequest request) {
		final String host = request.__xr__url().getHost();
		// A request is excluded when the collector is inactive, or the host ends with either
		// listed suffix, or the current thread is flagged by BugsnagThreadIdentifier or
		// XRebelExecutorService.
		return !underlying.isActive() || (host != null && (
				host.endsWith("vendor.example") ||
				host.endsWith("product.example")
			)) || BugsnagThreadIdentifier.isBugsnagThread() || XRebelExecutorService.isXRebelThread();
	}

	public void updateQueryRequestInfo(HttpIOQuery query, XrIoHttpRequest request) {
		if(isExcluded(request)) {
			return;
		}

		if (query != null) {
			queryBuilder.updateRequestInfo(query, request);
		}
	}

}
