package com.talnolio.xhub.protocol.mappings;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The mapping (request mapping, mapped method) an event was dispatched through; the "type" field
 * names the subtype, as in EventSummary.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "type",
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    visible = true)
@JsonSubTypes({
    // Each name here must equal a MappingType constant: "type" is an existing property filled by
    // the constructor and also selects the subtype.
    @JsonSubTypes.Type(name = "http", value = HttpMapping.class),
    @JsonSubTypes.Type(name = "method", value = MethodMapping.class)
})
public abstract class EventMapping {

  public enum MappingType {
    http,
    method
  }

  // Set by each subtype's constructor, and serialized as the "type" property.
  public final MappingType type;

  protected EventMapping(MappingType type) {
    this.type = type;
  }

  public abstract Aggregation toAggregation();
}
