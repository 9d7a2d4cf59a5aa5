package com.talnolio.xrebel.reqint.mappings.springmvc.sdk;

import java.util.Set;

/**
 * Gives the raw methods, patterns and patterns condition that SpringMvc31MappingDiscoverer reads.
 */
public interface XRebelRequestMappingInfo {

  Set __xr__getMethods();

  Set __xr__getPatterns();

  Object __xr__getPatternsCondition();

}
