/*
 * Gives read-only access to collected elements; EmptySource always reports an empty list and a
 * size of zero.
 */
package com.talnolio.xrebel.sdk.collectors;

import java.util.Collection;
import java.util.Collections;

/**
 * Read access to collected data.
 */
public interface Source<E> {

    Collection<E> getAll();

    int size();

    class EmptySource<E> implements Source<E> {
        @Override
        public Collection<E> getAll() {
            return Collections.emptyList();
        }

        @Override
        public int size() {
            return 0;
        }
    }

}
