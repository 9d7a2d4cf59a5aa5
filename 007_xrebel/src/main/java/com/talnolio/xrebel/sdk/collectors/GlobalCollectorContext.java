/*
 * Collector context used outside any request: IO queries and throwables added to it are each
 * wrapped in a fresh request context and handed to the RequestFinisher, while every other data
 * type goes to a sink that discards it. Whether it reports as started depends on configuration
 * flags and, when A is off, on whether the UI has rendered.
 */
package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.NoContextData;
import com.talnolio.xrebel.sdk.XRebelExecutorService;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GlobalCollectorContext extends CollectorContext {

	private final RequestFinisher requestFinisher;

	private final PassThroughIOSink ioSink = new PassThroughIOSink();

	private final Sink<ThrowableData> throwablesSink;

	private final XRebelUIListener uiListener;

	private final RebelConfiguration config;

	public GlobalCollectorContext(
		RequestFinisher requestFinisher,
		XRebelExecutorService executorService,
		RebelConfiguration config,
		XRebelUIListener uiListener
	) {
		super(ContextType.OTHER, UUID.fromString("0-0-0-0-0"));
		this.requestFinisher = requestFinisher;

		// When z is false, throwables are dropped by a no-op sink instead of being queued for
		// delayed publishing.
		if (config.z) {
			throwablesSink = new PassThroughThrowablesSink(executorService, requestFinisher);
		} else {
			throwablesSink = new NoOpSink<ThrowableData>();
		}

		this.uiListener = uiListener;
		this.config = config;
	}

	@Override
	public boolean isStarted() {
		// y must hold, and then either A or a rendered UI is enough.
		return config.y && (config.A || uiListener.isUIRendered());
	}

	@Override
	public <E> Sink<E> getSink(Class<E> clz) {
		if (clz.equals(IOQuery.class)) {
			return (Sink<E>) ioSink;
		}
		if (clz.equals(ThrowableData.class)) {
			return (Sink<E>) throwablesSink;
		}
		// A new discarding sink is made on each call; its add returns false and its size stays 0.
		return new NoOpSink<E>();
	}

	private static class NoOpSink<E> implements Sink<E> {

		@Override
		public boolean add(E t) {
			return false;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public List<E> getUnderlyingList() {
			return Collections.emptyList();
		}

	}

	/**
	 * A sink that, for each added query, creates a new request context and submits it for publishing
	 * immediately.
	 */
	private class PassThroughIOSink implements Sink<IOQuery> {

		@Override
		public boolean add(IOQuery t) {
			// Each query gets its own context named after the current thread, and its stackInfo is
			// cleared before it is added and the context finished.
			RequestContext reqCtx = new RequestContext(new NoContextData(Thread.currentThread().getName()), ContextType.OTHER);
			t.stackInfo = null;
			reqCtx.getSink(IOQuery.class).add(t);
			requestFinisher.finish(reqCtx);
			return true;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public List<IOQuery> getUnderlyingList() {
			return Collections.emptyList();
		}

	}


}
