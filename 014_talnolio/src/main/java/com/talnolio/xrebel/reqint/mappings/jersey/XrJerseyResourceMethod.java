/*
 * View of a Jersey ResourceMethod, added by ResourceCBP.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * Matches Jersey's ResourceMethod interface.
 */
public interface XrJerseyResourceMethod {

  /**
   * First resource that prependParentPaths reads a path from.
   */
  @Nullable
  public XrJerseyResource __xr__getParent();

  /**
   * Registered as the mapping's only HTTP method.
   */
  public String getHttpMethod();

}
