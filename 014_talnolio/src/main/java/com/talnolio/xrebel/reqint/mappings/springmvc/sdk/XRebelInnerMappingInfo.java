/*
 * Read by RequestMappingInfoAccessor for a best matched path and method names.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.sdk;

import java.util.Set;

public interface XRebelInnerMappingInfo {

  String bestMatchedPath();

  Set<String> __xr__getMethods();

}
