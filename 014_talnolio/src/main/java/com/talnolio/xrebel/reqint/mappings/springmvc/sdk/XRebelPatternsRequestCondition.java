/*
 * Maps a pattern to its user-defined form for SpringMvc31MappingDiscoverer.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.sdk;

import java.util.Map;

public interface XRebelPatternsRequestCondition {

  Map<String, String> __xr__getUserDefinedPatterns();

}
