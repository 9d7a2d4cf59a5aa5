package com.talnolio.xrebel.memblock.unsafe;

import sun.misc.Unsafe;

/**
 * Holds the manager for each thread during deserialization; set it before reading and clear it
 * afterwards.
 */
public class MemContext {

    private static final ThreadLocal<UnsafeMemManager> CURRENT = new ThreadLocal<UnsafeMemManager>();

    public static void set(UnsafeMemManager unsafe) {
        CURRENT.set(unsafe);
    }

    public static UnsafeMemManager get() {
        return CURRENT.get();
    }

    public static Unsafe getUnsafe() {
        // Throws NullPointerException if no manager is set on this thread.
        return CURRENT.get().unsafe;
    }

    public static void clear() {
        CURRENT.remove();
    }
}
