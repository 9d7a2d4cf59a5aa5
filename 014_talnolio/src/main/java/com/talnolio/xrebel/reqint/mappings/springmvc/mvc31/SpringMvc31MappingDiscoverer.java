/*
 * Builds an HttpMappingInfo from a Spring MVC 3.1 mapping object. Method enum constants become
 * their names, and the first String pattern becomes the path. That path is replaced by a
 * user-defined pattern when the patterns condition maps it to one. The result is null when no
 * pattern is a String.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.mvc31;

import com.talnolio.xrebel.reqint.mappings.HttpMappingInfo;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelPatternsRequestCondition;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelRequestMappingInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpringMvc31MappingDiscoverer {

  public HttpMappingInfo discoverMapping(XRebelRequestMappingInfo mappingInfo) {
    Set<String> methodNames = new HashSet<String>(1);
    // Only Enum elements are kept, by constant name, and other element types are skipped, so the
    // set may end up empty.
    for (Object methodName : mappingInfo.__xr__getMethods()) {
      if (methodName instanceof Enum<?>) {
        methodNames.add(((Enum<?>) methodName).name());
      }
    }

    // Only the first String pattern is used, so later patterns never reach the result.
    for (Object pattern : mappingInfo.__xr__getPatterns()) {
      if (pattern instanceof String) {
        String patternStr = (String) pattern;
        String possibleUserDefinedPatternStr = lookupUserDefinedPattern(mappingInfo.__xr__getPatternsCondition(),
            patternStr);
        return new HttpMappingInfo(methodNames, possibleUserDefinedPatternStr != null ? possibleUserDefinedPatternStr : patternStr);
      }
    }

    return null;
  }

  private String lookupUserDefinedPattern(Object o, String patternStr) {
    if (o instanceof XRebelPatternsRequestCondition) {
      XRebelPatternsRequestCondition condition = (XRebelPatternsRequestCondition) o;
      Map<String, String> userDefinedPatterns = condition.__xr__getUserDefinedPatterns();
      return userDefinedPatterns != null ? userDefinedPatterns.get(patternStr) : null;
    }

    return null;
  }

}
