package com.talnolio.xrebel.sdk.collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Default implementation of a message collector.
 *
 * @param <E> The type of the collected messages.
 */
public final class CollectorImpl<E> implements Collector.RawCollector<E> {

	private final List<E> underlying = new ArrayList<>();

	@Override
	public boolean add(E message) {
		// The backing ArrayList is not synchronized, so concurrent adds need outside coordination.
		return underlying.add(message);
	}

	@Override
	public Collection<E> getAll() {
		// This returns a copy, so callers can iterate it while adds continue, unlike
		// getRawCollection.
		return new ArrayList<>(underlying);
	}

	@Override
	public List<E> getRawCollection() {
		return underlying;
	}

	@Override
	public int count() {
		return underlying.size();
	}
}
