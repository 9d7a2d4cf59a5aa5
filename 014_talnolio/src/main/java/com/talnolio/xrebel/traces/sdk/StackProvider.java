package com.talnolio.xrebel.traces.sdk;

import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * Provides a {@link StackSnapshot}.
 */
public interface StackProvider {

    /**
     * Returns a snapshot of a stack, as described by StackSnapshot.
     */
    StackSnapshot getStackSnapshot();

}
