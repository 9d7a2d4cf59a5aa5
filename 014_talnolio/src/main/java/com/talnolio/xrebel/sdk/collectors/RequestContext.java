/*
 * Holds what was collected for one request or other unit of work and links it into a tree. Each
 * context keeps its parent, the root of its chain, its depth and the asynchronous children listed
 * in asyncContexts. getElementsRecursive and isEmpty walk that tree depth-first over array
 * snapshots of each child list, so children can be added while a walk runs. Metadata is a per-type
 * map that is created lazily and guarded by the instance lock.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.OrmIOQuery;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestContext extends CollectorContext {

	// request Data
	public final RequestData requestData;

	// context-level metadata, keyed by type
	public volatile Map<Class<?>, Object> metadata;

	// topmost context of the parent chain
	@Nonnull
	public final RequestContext rootContext;

	/**
	 * Null for a top-level context. It is not final, so it can be reassigned after construction.
	 */
	@Nullable
	public RequestContext parentContext;

	// all asynchronous requests connected to this request;
	public final List<RequestContext> asyncContexts = Collections.synchronizedList(new ArrayList<>(1));
	public final List<RequestContext> movedAsyncContexts = Collections.synchronizedList(new ArrayList<>(1));

	// keeps track how many child contexts this context contains
	public final AtomicInteger childCount = new AtomicInteger();
	// contains the amount of currently running asynchronous contexts
	public final AtomicInteger activeAsyncContextCount = new AtomicInteger();

	/**
	 * Set to 1 for a root and to the parent's depth plus one otherwise, so a child of a child of a
	 * root has depth 3.
	 */
	public final int nestedDepth;

	/**
	 * Starts at one, so threads waiting on it are released by a single countDown.
	 */
	public final CountDownLatch requestContextFinished = new CountDownLatch(1);

	public final AtomicBoolean requestFinished = new AtomicBoolean();

	public RequestContext(RequestData requestData, ContextType contextType) {
		this(requestData, contextType, null);
	}

	public RequestContext(RequestData requestData, ContextType contextType, RequestContext parentContext) {
		super(contextType, requestData.requestId);
		this.requestData = requestData;
		this.parentContext = parentContext;
		// Copies the parent's root rather than walking the chain, so every context in one chain
		// shares the root fixed at construction.
		this.rootContext = parentContext == null ? this : parentContext.rootContext;
		this.nestedDepth = (parentContext == null) ? 1 : parentContext.nestedDepth + 1;
	}

	public static RequestContext createOtherContext(String type, long eventId) {
		return new RequestContext(new NoContextData(type, eventId), ContextType.OTHER);
	}

	public static RequestContext createHttpRequestContext(String method, String uri, String queryString, String remoteAddr, Integer remotePort, String url, String remoteUser, int threadPoolActive, boolean parseMultipartData, Object attributes) {
		return new RequestContext(new HttpRequestData(method, uri, queryString, remoteAddr, remotePort, url, remoteUser, threadPoolActive, parseMultipartData, attributes), ContextType.HTTP);
	}

	/**
	 * Creates the map on the first put. A second put with the same class key replaces the earlier
	 * value.
	 */
	public synchronized <T> void putMetadata(Class<? super T> clazz, T obj) {
		if (metadata == null) {
			metadata = new HashMap<>(1);
		}
		metadata.put(clazz, obj);
	}

	/**
	 * Returns null when no metadata was ever stored or the class key is absent. The cast is
	 * unchecked, so a wrong T fails only where the caller uses the value.
	 */
	public synchronized <T> T getMetadata(Class<? super T> clazz) {
		if (metadata == null) {
			return null;
		}
		return (T)metadata.get(clazz);
	}

	@Override
	public void clear() {
		// collectorMap is inherited and can be null, hence the check.
		if (collectorMap != null) {
			collectorMap.clear();
		}
		// Only stopped async children are cleared, and each of them clears its own stopped
		// children in turn. Running children keep their data.
		for (RequestContext rc : asyncContexts) {
			if (rc.isStopped()) {
				rc.clear();
			}
		}
	}

	@Override
	public <E> Collection<E> getElements(Class<E> collectorType) {
		return getCollectorOrEmpty(collectorType).getAll();
	}

	/**
	 * Fills the list depth-first: this context's elements come first, then each started child's
	 * subtree in list order.
	 */
	public <E> Collection<E> getElementsRecursive(Class<E> collectorType) {
		ArrayList<E> collectedEntries = new ArrayList<>();
		getElementsFromChildContexts(collectorType, collectedEntries, this);
		return collectedEntries;
	}

	private <E> void getElementsFromChildContexts(Class<E> collectorType, List<E> collectedEntries, RequestContext context) {
		collectedEntries.addAll(context.getCollectorOrEmpty(collectorType).getAll());
		// Iterates a snapshot of the children. Children that are not yet started are skipped
		// together with their whole subtree.
		for (RequestContext c : context.asyncContexts.toArray(new RequestContext[0])) {
			if (c.isStarted()) {
				getElementsFromChildContexts(collectorType, collectedEntries, c);
			}
		}
	}

	public boolean isEmpty() {
		// Only non-ORM IO queries or throwables count as content, so a context holding just ORM
		// queries is treated as empty.
		if ((hasIoEvents()) || hasElements(ThrowableData.class)) {
			return false;
		}

		// Unlike the recursive element lookup, this check does not skip unstarted children.
		RequestContext[] asyncContexts = this.asyncContexts.toArray(new RequestContext[0]);
		for (RequestContext asyncContext : asyncContexts) {
			if (!asyncContext.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	private <E> boolean hasElements(Class<E> collectorType) {
		return getCollectorOrEmpty(collectorType).count() > 0;
	}

	private boolean hasIoEvents() {
		for (IOQuery io : getElements(IOQuery.class)) {
			if (!(io instanceof OrmIOQuery)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True for a root; otherwise true only when every ancestor up to the root is stopped.
	 */
	public boolean allParentsStopped() {
		return (parentContext == null) || (parentContext.isStopped() && parentContext.allParentsStopped());
	}
}
