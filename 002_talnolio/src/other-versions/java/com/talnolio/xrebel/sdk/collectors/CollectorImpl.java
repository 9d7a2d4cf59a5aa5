package com.talnolio.xrebel.sdk.collectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectorImpl<E> implements Collector<E> {

    /**
     * Plain ArrayList with no synchronization; concurrent adds need external coordination.
     */
    private final List<E> underlying = new ArrayList<E>();

    @Override
    public boolean add(E e) {
        return underlying.add(e);
    }

    @Override
    public Collection<E> getAll() {
        // Returns a copy so callers can iterate while more elements are added.
        return new ArrayList<E>(underlying);
    }

    @Override
    public List<E> getUnderlyingList() {
        // Exposes the live list; changes through it affect the collector directly.
        return underlying;
    }

    @Override
    public int size() {
        return underlying.size();
    }

}
