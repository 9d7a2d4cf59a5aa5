/*
 * Carries the debug flag, the logger and the method-statistics map shared by a chain of matching
 * visitors. The map must be non-null, while the logger is used only when enabled is true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;

import java.util.Map;

public class DebugContext {
  public final boolean enabled;
  public final Map<String, MethodStats> methodInfos;
  public final Logger logger;

  public DebugContext(
    Map<String, MethodStats> methodInfos, boolean enabled, Logger logger
  ) {
    assert null != methodInfos;
    this.enabled = enabled;
    this.methodInfos = methodInfos;
    this.logger = logger;
  }

}
