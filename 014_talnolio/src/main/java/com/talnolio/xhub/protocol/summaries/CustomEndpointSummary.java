/*
 * Summarizes an event handled by a named method on an endpoint class. Without an attached mapping,
 * the event is aggregated by that class and method.
 */
package com.talnolio.xhub.protocol.summaries;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.xrprotocol.EventType;

public class CustomEndpointSummary extends EventSummary {
  public final String endpointClass;
  public final String endpointMethod;

  public CustomEndpointSummary(String endpointClass, String endpointMethod) {
    this(endpointClass, endpointMethod, null);
  }

  public CustomEndpointSummary(String endpointClass, String endpointMethod, EventMapping mapping) {
    super(EventType.custom, mapping);
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
  }

  private CustomEndpointSummary() {
    super(null);
    this.endpointClass = null;
    this.endpointMethod = null;
  }

  @Override
  public Aggregation toAggregation() {
    // No interface class is passed, so the interface in the result is always null. A class name
    // such as "Foo$$Lambda$3/99" is reduced to "Foo$λ".
    return LambdaAggregator.makeMethodAggregation(endpointClass, endpointMethod, null);
  }
}
