/*
 * Assigns an IOQuery to a histogram bucket index based on its duration. The duration is converted
 * from nanoseconds to whole milliseconds and looked up in a range map that each instance builds
 * once. The map's bounds are the powers of two 2^1 through 2^23, which gives 24 buckets indexed 0
 * to 23. For example, 5 ms falls in (4, 8] and gets index 2.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.collect.Range;
import com.talnolio.xrebel.bundled.com.google.common.collect.RangeMap;
import com.talnolio.xrebel.bundled.com.google.common.collect.TreeRangeMap;
import com.talnolio.xrebel.bundled.com.google.common.math.LongMath;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.concurrent.TimeUnit;

/**
 * Handles histogram bucket calculations.
 */
public class HistogramBuckets {

  /**
   * Holds 23 ascending values: 2, 4, 8, and so on up to 8388608.
   */
  private static final long[] bucketBounds = powersOfTwo(1, 23);

  private final RangeMap<Long, Integer> bucketIndex;

  public HistogramBuckets() {
    long[] bucketBounds = HistogramBuckets.bucketBounds;
    bucketIndex = TreeRangeMap.create();
    long lastBound = Long.MIN_VALUE;
    // Consecutive bounds delimit the buckets; the last bucket takes everything above the highest bound.
    for (int i = 0; i < bucketBounds.length; i++) {
      long bucketBound = bucketBounds[i];
      if (i == 0) {
        // The first bucket has no lower limit, so 0 ms and any negative duration get index 0.
        bucketIndex.put(Range.atMost(bucketBound), i);
      } else {
        // Bucket i covers (2^i, 2^(i+1)]. The upper end is closed, so exactly 4 ms lands in bucket
        // 1 and not bucket 2.
        bucketIndex.put(Range.openClosed(lastBound, bucketBound), i);
      }
      lastBound = bucketBound;
    }
    // Gets index 23, one past the last bound index, so every long value has a bucket.
    bucketIndex.put(Range.greaterThan(lastBound), bucketBounds.length);
  }

  public Integer bucketOf(IOQuery entry) {
    return indexOf(durationMillis(entry));
  }

  private Integer indexOf(Long value) {
    Integer bucket = bucketIndex.get(value);
    if (bucket == null) {
      throw new IllegalArgumentException(String.format("No bucket for value: %s", value));
    }
    return bucket;
  }

  private static Long durationMillis(IOQuery query) {
    // Conversion truncates toward zero, so 2,999,999 ns becomes 2 ms and goes to bucket 0.
    return TimeUnit.NANOSECONDS.toMillis(query.duration);
  }

  private static long[] powersOfTwo(int minExponent, int maxExponent) {
    // Array length is maxExponent - minExponent + 1, which is 23 for (1, 23).
    long[] bounds = new long[maxExponent - minExponent + 1];
    for (int e = minExponent; e <= maxExponent; e++) {
      bounds[e - minExponent] = LongMath.pow(2L, e);
    }
    return bounds;
  }
}
