/*
 * Contract for objects that report their HTTP methods and hold a path mapping string that can be
 * read and replaced.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy.sdk;

import java.util.Set;

public interface XrHttpMappingAttached {
  public Set<String> getHttpMethods();
  public String __xr__getPathMapping();
  public void __xr__setPathMapping(String pathMapping);

}
