/*
 * Abstract base of three aggregation kinds. Each subclass fixes the type field through its
 * constructor.
 */
package com.talnolio.xhub.protocol.aggregation;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson reads the existing "type" property to pick the subclass, and visible=true also passes
 * that value on to the type field. The names here must match the AggregationType constants.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  property = "type",
  visible = true)
@JsonSubTypes({
  @JsonSubTypes.Type(value = MethodAggregation.class, name = "method"),
  @JsonSubTypes.Type(value = HttpAggregation.class, name = "http"),
  @JsonSubTypes.Type(value = MessageAggregation.class, name = "message")
})
public abstract class Aggregation {

  public static enum AggregationType {
    method,
    http,
    message
  }

  public final AggregationType type;

  protected Aggregation(final AggregationType type) {
    this.type = type;
  }
}
