/*
 * Checked first by RequestMappingInfoAccessor for method names and a best matched pattern.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.sdk;

import java.util.Set;

public interface XRebelInnerSpecificMappingInfo {

  Set<String> methodNames();

  String bestMatchedPattern();

}
