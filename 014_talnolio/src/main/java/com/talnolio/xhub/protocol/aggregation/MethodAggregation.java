/*
 * Method aggregation identified by endpoint class and method name, with an optional interface
 * name, and tagged AggregationType.method by its public constructor.
 */
package com.talnolio.xhub.protocol.aggregation;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

@JsonPropertyOrder({"type", "endpointClass", "endpointMethod", "endpointInterface"})
public class MethodAggregation extends Aggregation {

  public final String endpointClass;

  public final String endpointMethod;

  @Nullable public final String endpointInterface;

  // Unlike the private no-argument constructors of the other subclasses, this one is protected, so
  // a subclass can call it. It passes a null type to the base.
  protected MethodAggregation() {
    super(null);
    endpointClass = null;
    endpointInterface = null;
    endpointMethod = null;
  }

  public MethodAggregation(String endpointClass, String endpointMethod, String endpointInterface) {
    super(AggregationType.method);
    this.endpointClass = endpointClass;
    this.endpointMethod = endpointMethod;
    this.endpointInterface = endpointInterface;
  }

  @Override
  public String toString() {
    // A null endpointInterface prints as 'null' inside quotes, because string concatenation turns
    // null into "null".
    return "MethodAggregation {" +
      "endpointClass='" + endpointClass + '\'' +
      ", endpointMethod='" + endpointMethod + '\'' +
      ", endpointInterface='" + endpointInterface + '\'' +
    '}';
  }
}
