/*
 * Records an exception event: id, time, class, message, top stack frame and count, plus an
 * optional sampling bucket id. It never carries a mapping, and the bucket id is attached by making
 * a copy.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.xrprotocol.EventType;
import com.talnolio.xhub.xrprotocol.stack.StackFrame;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.UUID;

public class ExceptionSummary extends EventSummary {
  public final UUID id;
  public final long timestamp;
  /**
   * Serialized under the name "class", which is a reserved word in Java and cannot be a field
   * name.
   */
  @JsonProperty("class")
  public final String clazz;
  public final String message;
  public final StackFrame topStackFrame;
  public final int count;

  @Nullable
  public final UUID samplingBucketId;

  public ExceptionSummary(UUID id, long timestamp, String clazz, String message, StackFrame topStackFrame, int count) {
    this(id, timestamp, clazz, message, topStackFrame, count, null);
  }

  private ExceptionSummary(UUID id, long timestamp, String clazz, String message, StackFrame topStackFrame, int count, UUID samplingBucketId) {
    super(EventType.exception);
    this.id = id;
    this.timestamp = timestamp;
    this.clazz = clazz;
    this.message = message;
    this.topStackFrame = topStackFrame;
    this.count = count;
    this.samplingBucketId = samplingBucketId;
  }

  /**
   * Returns a new instance with every other field copied over. The receiver is unchanged, since
   * all its fields are final.
   */
  public ExceptionSummary withSamplingBucketId(UUID samplingBucketId) {
    return new ExceptionSummary(id, timestamp, clazz, message, topStackFrame, count, samplingBucketId);
  }

  /**
   * Leaves the type null and the timestamp 0, but sets count to 1 rather than 0.
   */
  public ExceptionSummary() {
    super(null);
    this.id = null;
    this.timestamp = 0L;
    this.clazz = null;
    this.message = null;
    this.topStackFrame = null;
    this.count = 1;
    this.samplingBucketId = null;
  }

  @Override
  public Aggregation toAggregation() {
    throw new UnsupportedOperationException("Structured aggregation not yet implemented for Exceptions");
  }
}
