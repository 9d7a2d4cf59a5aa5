package com.talnolio.xrebel.sdk.collectors;

import java.util.Collection;
import java.util.Collections;

/**
 * EMPTY is a raw, stateless instance, so one shared object can serve any element type.
 */
public interface Collector<E> {

	/**
	 * Collector that does nothing.
	 */
	public static final Collector EMPTY = new EmptyCollector();

	/**
	 * Add an element to this collector.
	 * @param e
	 * @return {@code true} if element added; {@code false} otherwise
	 */
	public boolean add(E e);

	/**
	 * Get all elements from this collector.
	 * @return all elements
	 */
	Collection<E> getAll();

	int count();

	/**
	 * A collector that exposes the collection that it wraps.
	 */
	public interface RawCollector<E> extends Collector<E> {

		/**
		 * @return Raw collection that this collector wraps.
		 */
		Collection<E> getRawCollection();
	}

	/**
	 * Collector that does nothing.
	 * @see Collector#EMPTY
	 */
	public static class EmptyCollector<E> implements Collector<E> {

		@Override
		public boolean add(E e) {
			// Nothing is ever stored, so every add is rejected.
			return false;
		}

		@Override
		public Collection<E> getAll() {
			// This is a shared immutable list, so callers must not add to it.
			return Collections.<E>emptyList();
		}

		@Override
		public int count() {
			return 0;
		}
	}
}
