/*
 * Measures object sizes through Instrumentation, caching the sizes of the eight boxed primitive
 * types. The constructor measures one sample of each wrapper type once. sizeOf then returns the
 * cached value for any instance of that wrapper, so any Long gets the size measured for 0L. Every
 * other object is measured anew on each call.
 */
package com.talnolio.xrebel;

import java.lang.instrument.Instrumentation;

/**
 * Measures object sizes through Instrumentation.
 * Sizes of boxed primitives are measured once and cached.
 */
@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public final class InstrumentationObjectSizer implements ObjectSizer {
    private final Instrumentation instrumentation;
    /**
     * The index order must match the instanceof checks in sizeOf: 0 Boolean, 1 Byte, 2 Short, 3
     * Character, 4 Integer, 5 Long, 6 Float, 7 Double.
     */
    private final long[] primitiveSizes;

    @com.talnolio.xrebel.bundled.com.google.inject.Inject
    public InstrumentationObjectSizer(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        primitiveSizes = new long[8];
        primitiveSizes[0] = instrumentation.getObjectSize(Boolean.FALSE);
        primitiveSizes[1] = instrumentation.getObjectSize((byte) 0);
        primitiveSizes[2] = instrumentation.getObjectSize((short) 0);
        primitiveSizes[3] = instrumentation.getObjectSize('\0');
        primitiveSizes[4] = instrumentation.getObjectSize(0);
        primitiveSizes[5] = instrumentation.getObjectSize(0L);
        primitiveSizes[6] = instrumentation.getObjectSize(0.0f);
        primitiveSizes[7] = instrumentation.getObjectSize(0.0);
    }

    @Override
    public long sizeOf(Object o) {
        if (o instanceof Boolean) return primitiveSizes[0];
        if (o instanceof Byte) return primitiveSizes[1];
        if (o instanceof Short) return primitiveSizes[2];
        if (o instanceof Character) return primitiveSizes[3];
        if (o instanceof Integer) return primitiveSizes[4];
        if (o instanceof Long) return primitiveSizes[5];
        if (o instanceof Float) return primitiveSizes[6];
        if (o instanceof Double) return primitiveSizes[7];

        // Non-wrapper objects, including arrays and strings, are measured on every call and never
        // cached.
        return instrumentation.getObjectSize(o);
    }
}
