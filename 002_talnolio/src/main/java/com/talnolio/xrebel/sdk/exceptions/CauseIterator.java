/*
 * Iterates over a throwable and then its chain of getCause() results, stopping at null or at a
 * throwable already returned, so a self-cause or a cycle in the chain ends iteration.
 */
package com.talnolio.xrebel.sdk.exceptions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class CauseIterator implements Iterator<Throwable> {

    Throwable throwable;
    List<Throwable> iterated = new LinkedList<Throwable>();

    public CauseIterator(Throwable throwable) {
        this.throwable = throwable;
    }

    public boolean hasNext() {
        // The iterated list is compared with equals, and its lookup time grows with the chain
        // length.
        return throwable != null && !iterated.contains(throwable);
    }

    public Throwable next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        iterated.add(throwable);
        Throwable oldT = throwable;
        throwable = throwable.getCause();
        return oldT;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
