/*
 * Maps each sampling bucket kind, either duration or IO, to a bucket id. The no-argument
 * constructor leaves the map null when there are no buckets.
 */
package com.talnolio.xhub.protocol;

import java.util.Map;
import java.util.UUID;

public class Sampling {

  public final Map<BucketKind, UUID> bucketIds; // we might not have any buckets - null

  public Sampling() {
    bucketIds = null;
  }

  public Sampling(final Map<BucketKind, UUID> bucketIds) {
    this.bucketIds = bucketIds;
  }

  public enum BucketKind {
    DURATION,
    IO
  }

}
