/*
 * Maps an event to a method on a target class, with an optional framework tag, and turns it into a
 * method aggregation through LambdaAggregator.
 */
package com.talnolio.xhub.protocol.mappings;

import com.talnolio.xhub.protocol.aggregation.Aggregation;
import com.talnolio.xhub.protocol.summaries.LambdaAggregator;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class MethodMapping extends EventMapping {
  @Nullable
  public final Framework framework;
  public final String targetClass;
  public final String interfaceClass;
  public final String interfaceMethod;

  public MethodMapping(Framework framework, String targetClass, String interfaceClass, String interfaceMethod) {
    super(MappingType.method);
    this.framework = framework;
    this.targetClass = targetClass;
    this.interfaceClass = interfaceClass;
    this.interfaceMethod = interfaceMethod;
  }

  public static enum Framework {
    vaadin,
    cxf
  }

  private MethodMapping() {
    super(null);
    this.framework = null;
    this.targetClass = null;
    this.interfaceClass = null;
    this.interfaceMethod = null;
  }

  @Override
  public Aggregation toAggregation() {
    // interfaceMethod becomes the aggregated method name. interfaceClass is kept only when
    // targetClass is a lambda or anonymous class: "Foo$1" gives ("Foo$λ", method, interfaceClass),
    // while "Foo" gives ("Foo", method, null).
    return LambdaAggregator.makeMethodAggregation(targetClass, interfaceMethod, interfaceClass);
  }
}
