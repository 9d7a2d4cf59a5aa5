/*
 * Gives cheap pseudo-random yes/no sampling with a per-instance xorshift state seeded from a
 * shared Random.
 */
package com.talnolio.xrebel.traces.filter;

import java.util.Random;

public class XorShiftRandomSampler {

    private static final Random random = new Random();

    private final long mask;

    private long state = random.nextLong();

    public XorShiftRandomSampler(long mask) {
        this.mask = mask;
    }

    public final boolean sample() {
        state ^= (state << 21);
        state ^= (state >>> 35);
        state ^= (state << 4);
        // True when all mask bits are zero; mask 7 gives roughly one in eight.
        return (state & mask) == 0;
    }
}
