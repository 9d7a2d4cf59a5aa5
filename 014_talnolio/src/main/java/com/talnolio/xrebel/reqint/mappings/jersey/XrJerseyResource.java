/*
 * Parent-chain view of a Jersey Resource, added by ResourceCBP.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

/**
 * Matches Jersey's Resource.
 */
public interface XrJerseyResource {

  /**
   * Null ends the walk in prependParentPaths.
   */
  @Nullable
  public XrJerseyResource __xr__getParent();

  public String getPath();

}
