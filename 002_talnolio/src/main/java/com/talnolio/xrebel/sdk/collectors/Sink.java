package com.talnolio.xrebel.sdk.collectors;

import java.util.Collection;

/** Modifiable collection of data */
public interface Sink<E> {

    boolean add(E e);

    /**
     * Returns the live backing collection, not a copy.
     */
    Collection<E> getUnderlyingList();

    int size();

}
