/*
 * Gives a cheap yes/no sampling decision from a per-instance xorshift generator. Each instance is
 * seeded from one shared Random, and each call to sample advances the state.
 */
package com.talnolio.xrebel.traces.filter;

import java.util.Random;

public class XorShiftRandomSampler {

  private static final Random random = new Random();

  private final long mask;
  private long state;

  {
    this.state = random.nextLong();
  }

  /*
   * mask is 2^n - 1 and sampling rate is 1 / (2^n)
   */
  public XorShiftRandomSampler(long mask) {
    this.mask = mask;
  }
  
  public final boolean sample() {
    state ^= (state << 21);
    state ^= (state >>> 35);
    state ^= (state << 4);
    // Example: a mask of 7 returns true when the low three bits are all zero.
    return (state & mask) == 0;
  }
}
