/*
 * Carries a method-level mapping made of an optional framework, target class, interface class and
 * interface method, and converts it to the protocol MethodMapping.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xhub.protocol.mappings.EventMapping;
import com.talnolio.xhub.protocol.mappings.MethodMapping;
import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.http.ProtocolMappable;

public class MethodMappingInfo implements ProtocolMappable {

  public enum Framework { vaadin, cxf }

  @Nullable
  public final Framework framework;
  public final String targetClass;
  public final String interfaceClass;
  public final String interfaceMethod;

  public MethodMappingInfo(Framework framework, String targetClass, String interfaceClass, String interfaceMethod) {
    this.framework = framework;
    this.targetClass = targetClass;
    this.interfaceClass = interfaceClass;
    this.interfaceMethod = interfaceMethod;
  }

  @Override
  @Nonnull
  public EventMapping toProtocolObject() {
    // The framework is matched by constant name, so each Framework constant needs a same-named
    // MethodMapping.Framework constant, or valueOf throws IllegalArgumentException. A null
    // framework stays null.
    return new MethodMapping(framework != null ? MethodMapping.Framework.valueOf(framework.name()) : null, targetClass, interfaceClass, interfaceMethod);
  }

}
