package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class CollectorContext {
	public final ContextType contextType;
	public final UUID contextId;
	public final boolean isTraceEnabled;

	/**
	 * This starts with no parent id, so xrebelConfigured() returns false until it is replaced.
	 */
	public volatile RemoteParentInfo remoteParentInfo = new RemoteParentInfo();
	protected volatile ConcurrentMap<Class<?>, Collector<?>> collectorMap;
	private volatile boolean stopped = false;

	public CollectorContext(ContextType contextType) {
		this(contextType, null);
	}

	public CollectorContext(ContextType contextType, UUID contextId) {
		this.contextType = contextType;
		// When no id is passed a new one is generated, so contextId is never null.
		this.contextId = contextId != null ? contextId : UUIDProvider.generate();
		isTraceEnabled = contextType.isTraceEnabled();
	}

	/**
	 * Check whether a collector is collecting messages of this type.
	 *
	 * @param clazz The type in question.
	 * @return If the collector handles messages of this type.
	 */
	public boolean hasCollector(Class<?> clazz) {
		// The map is created lazily, so until the first getCollector call no type counts as
		// registered.
		return collectorMap != null && collectorMap.containsKey(clazz);
	}

	/**
	 * Returns the collector for the specified element type. If a collector is registered, it is returned, otherwise an instance of CollectorImpl is used.
	 * Using this method will register the default collector ({@code CollectorImpl}) for the specified elements and allow retrieving all collected elements via {@link #getElements(Class)}.
	 *
	 * @param clazz The type of the elements to be collected.
	 * @return The collector to use for collecting elements.
	 */
	public <E> Collector<E> getCollectorOrDefault(Class<E> clazz) {
		// The default collector is built only when no collector is registered yet for the type.
		LazyInitializeCollector<E> lazyCollector = new LazyInitializeCollector<E>(new Callable<Collector<E>>() {
			@Override
			public Collector<E> call() throws Exception {
				return new CollectorImpl<E>();
			}
		});
		return getCollector(clazz, lazyCollector);
	}

	/**
	 * Returns the collector for the specific element type. Use this method to register a custom collector
	 * to receive the collected elements directly, instead of needing to use {@link #getElements(Class)}.
	 *
	 * @param clazz The type of the elements to be collected.
	 * @param lazyInitializeCollector Collector to be registered for elements of this type.
	 * @return The collector to use for collecting elements.
	 */
	public <E> Collector<E> getCollector(Class<E> clazz, LazyInitializeCollector<E> lazyInitializeCollector) {
		// The map is assigned under a lock so that concurrent first calls share a single map.
		if (collectorMap == null) {
			synchronized (this) {
				if (collectorMap == null) {
					// Lazy init
					collectorMap = new ConcurrentHashMap<Class<?>, Collector<?>>();
				}
			}
		}
		Collector collector = collectorMap.get(clazz);
		if (collector == null) {
			// If the supplier threw, the collector can be null, and putIfAbsent on a
			// ConcurrentHashMap then throws NullPointerException.
			collector = lazyInitializeCollector.get();
			@SuppressWarnings("unchecked")
			Collector<E> oldCollector = (Collector<E>) collectorMap.putIfAbsent(clazz, collector);
			if (oldCollector != null) {
				// we've been concurrently initialized
				collector = oldCollector;
			}
		}
		return collector;
	}

	/**
	 * Get an up-to-date snapshot of collected elements. The collection can be empty, but can never be {@code null}.
	 * @param clazz The type of the elements collected.
	 * @return A collection of collected elements.
	 */
	public <E> Collection<E> getElements(Class<E> clazz) {
		return getCollectorOrEmpty(clazz).getAll();
	}

	/**
	 * Get the count of collected elements. If collector is not present returns 0.
	 * @param clazz The type of elements collected.
	 */
	public <E> int getElementCount(Class<E> clazz) {
		return getCollectorOrEmpty(clazz).count();
	}

	/**
	 * Returns the registered collector for the type, or an empty collector if none is registered.
	 *
	 * @param clazz The type of the elements to be collected.
	 * @return The collector to use for collecting elements.
	 */
	public <E> Collector<E> getCollectorOrEmpty(Class<E> clazz) {
		// The null lazy collector is only safe because hasCollector has already shown that the key
		// is present.
		if (hasCollector(clazz)) {
			return getCollector(clazz, null);
		}
		return Collector.EMPTY;
	}

	public void clear() {
		if (collectorMap == null) {
			return;
		}
		// This drops the registered collectors themselves, so afterwards getElements returns empty
		// until they are registered again.
		collectorMap.clear();
	}

	protected void stop() {
		// The flag is set before the collectors are stopped, so isStopped is already true while
		// that is happening.
		stopped = true;
		stopCollectors();
	}

	private void stopCollectors() {
		if (collectorMap == null) {
			return;
		}
		for (Collector collector : collectorMap.values()) {
			// Only collectors that implement Stoppable are told to stop, and the others are left
			// as they are.
			if (collector instanceof Stoppable) {
				((Stoppable)collector).stop();
			}
		}
	}

	public boolean isStarted() {
		return true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setRemoteParentInfo(RemoteParentInfo remoteParentInfo) {
		this.remoteParentInfo = remoteParentInfo;
	}

	@Override
	public String toString() {
		return super.toString() + " #" + contextId;
	}
}
