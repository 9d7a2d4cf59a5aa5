/*
 * Holds one UnsafeMemManager per thread, which UnsafeMemBlock deserialization reads to allocate
 * memory; set it beforehand and clear it afterwards.
 */
package com.talnolio.xrebel.memblock.unsafe;

public class MemContext {

    private static final ThreadLocal<UnsafeMemManager> CURRENT = new ThreadLocal<UnsafeMemManager>();

    public static void set(UnsafeMemManager unsafe) {
        CURRENT.set(unsafe);
    }

    public static UnsafeMemManager get() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
