/*
 * HTTP aggregation, keyed by a path and a set of method strings, that the public constructor tags
 * with AggregationType.http.
 */
package com.talnolio.xhub.protocol.aggregation;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.SortedSet;

@JsonPropertyOrder({"type", "methods", "path"})
public class HttpAggregation extends Aggregation {

  // Because this is a SortedSet, the methods are iterated in sorted order, so toString and JSON
  // list them the same way regardless of insertion order.
  public final SortedSet<String> methods;

  public final String path;

  private HttpAggregation() {
    super(null);
    methods = null;
    path = null;
  }

  public HttpAggregation(final SortedSet<String> methods, final String path) {
    super(AggregationType.http);
    this.methods = methods;
    this.path = path;
  }

  @Override
  public String toString() {
    return "HttpAggregation {" +
      "methods=" + methods +
      ", path='" + path + '\'' +
    '}';
  }
}
