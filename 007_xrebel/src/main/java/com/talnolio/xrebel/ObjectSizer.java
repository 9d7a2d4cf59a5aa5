package com.talnolio.xrebel;

/**
 * Used for determining the in-memory size of an object.
 */
public interface ObjectSizer {
    /**
     * Returns the amount of space the given object takes (in bytes).
     *
     * @param o The object for which to find the size.
     * @return The number of bytes the object takes.
     */
    long sizeOf(Object o);
}
