/*
 * Base of the event summaries. Each subclass fixes its EventType and may carry an EventMapping.
 * toEntryPoint combines the type, a key and an aggregation into an EntryPoint.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.aggregation.EntryPoint;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * The subtype is chosen from the "type" property the class already has, and because it is visible
 * the value is also set on that field. Each subtype name matches the EventType constant its
 * subclass passes up.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "http", value = HttpSummary.class),
    @JsonSubTypes.Type(name = "quartz", value = QuartzSummary.class),
    @JsonSubTypes.Type(name = "jms", value = JmsSummary.class),
    @JsonSubTypes.Type(name = "scheduler", value = ScheduledTaskSummary.class),
    @JsonSubTypes.Type(name = "rabbitmq", value = RabbitMqSummary.class),
    @JsonSubTypes.Type(name = "custom", value = CustomEndpointSummary.class),
    @JsonSubTypes.Type(name = "exception", value = ExceptionSummary.class)
})
public abstract class EventSummary {
  public final EventType type;

  @Nullable
  public final EventMapping mapping;

  protected EventSummary(EventType type) {
    this.type = type;
    this.mapping = null;
  }

  protected EventSummary(EventType type, EventMapping mapping) {
    this.type = type;
    this.mapping = mapping;
  }

  // A non-null key with skipAggregation set gives a null aggregation. With a null key,
  // skipAggregation is ignored and an aggregation is computed, taken from the mapping when one is
  // present and otherwise from the subclass.
  public EntryPoint toEntryPoint(String key, boolean skipAggregation) {
    Aggregation aggregation;
    if (key != null && skipAggregation) {
      aggregation = null;
    } else {
      if (mapping != null) {
        aggregation = mapping.toAggregation();
      } else {
        aggregation = toAggregation();
      }
    }

    return new EntryPoint(type, aggregation, key);
  }

  public abstract Aggregation toAggregation();
}
