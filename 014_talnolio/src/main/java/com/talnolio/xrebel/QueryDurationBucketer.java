package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.collect.Range;
import com.talnolio.xrebel.bundled.com.google.common.collect.RangeMap;
import com.talnolio.xrebel.bundled.com.google.common.collect.TreeRangeMap;
import com.talnolio.xrebel.bundled.com.google.common.math.LongMath;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.concurrent.TimeUnit;

public class QueryDurationBucketer {

  /**
   * Creates bucket boundaries in milliseconds, the powers of two from 2^start to 2^end,
   * ordered from lowest to highest.
   *
   * @param start exponent of the lowest boundary
   * @param end exponent of the highest boundary
   * @return boundary values
   */
  private static long[] makeBoundaries(int start, int end) {
    // The array has one slot per exponent, inclusive: 1 to 23 gives 23 boundaries, 2 through
    // 8388608 ms.
    long[] result = new long[end - start + 1];

    for (int i = start; i <= end; i++) {
      result[i - start] = LongMath.pow(2L, i);
    }

    return result;
  }

  // the boundary values used by this bucketer
  private static final long[] BUCKET_BOUNDARIES = makeBoundaries(1, 23);
  private final RangeMap<Long, Integer> bucketIndex;

  /**
   * The buckets cover every long value: index 0 is at most 2 ms, index i lies between boundaries
   * i-1 and i, and values above 2^23 ms go to index 23.
   */
  public QueryDurationBucketer() {
    long[] boundaries = BUCKET_BOUNDARIES;

    this.bucketIndex = TreeRangeMap.create();

    long previousBoundary = Long.MIN_VALUE;

    for (int i = 0; i < boundaries.length; i++) {
      long boundary = boundaries[i];

      if (i == 0) {
        bucketIndex.put(Range.atMost(boundary), i);
      } else {
        bucketIndex.put(Range.openClosed(previousBoundary, boundary), i);
      }

      // loop state
      previousBoundary = boundary;
    }

    bucketIndex.put(Range.greaterThan(previousBoundary), boundaries.length);
  }

  public Integer bucketOf(IOQuery q) {
    return lookupBucket(durationMillis(q));
  }

  private Integer lookupBucket(Long durationMs) {
    Integer result = bucketIndex.get(durationMs);
    if (result == null) {
      // This would only happen if the ranges left a gap, because they are built to cover all
      // values.
      throw new IllegalArgumentException(String.format("No bucket for value: %s", durationMs));
    }
    return result;
  }

  private static Long durationMillis(IOQuery q) {
    // Rounds down, so any duration under 1 ms is 0 and falls in bucket 0.
    return TimeUnit.NANOSECONDS.toMillis(q.duration);
  }

}
