/*
 * Immutable entry point of an event: its event type, an optional polymorphic Aggregation and an
 * optional name.
 */
package com.talnolio.xhub.protocol.aggregation;

import com.talnolio.xhub.xrprotocol.EventType;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

@JsonPropertyOrder({"type", "aggregation", "name"})
public class EntryPoint {

  public final EventType type;
  @Nullable public final Aggregation aggregation;
  @Nullable public final String name;

  private EntryPoint() {
    type = null;
    aggregation = null;
    name = null;
  }

  public EntryPoint(EventType type, Aggregation aggregation, String name) {
    this.type = type;
    this.aggregation = aggregation;
    this.name = name;
  }

  @Override
  public String toString() {
    // toString prints name before aggregation, unlike the serialized order, and uses the concrete
    // subclass's toString for the aggregation; null parts print as "null".
    return "EntryPoint {" +
      "type=" + type +
      ", name='" + name + '\'' +
      ", aggregation=" + aggregation +
    '}';
  }
}
