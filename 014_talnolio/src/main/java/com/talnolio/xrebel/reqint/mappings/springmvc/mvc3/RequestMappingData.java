/*
 * Pairs a mapping's HTTP method names with its best matched path, as built by
 * RequestMappingInfoAccessor.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.mvc3;

import java.util.Set;

public class RequestMappingData {

  public final Set<String> methods;
  public final String bestMatchedPath;

  public RequestMappingData(Set<String> methods, String bestMatchedPath) {
    this.methods = methods;
    this.bestMatchedPath = bestMatchedPath;
  }

}
