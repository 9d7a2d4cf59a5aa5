/*
 * Interface that RequestProcessingContextCBP gives Jersey's request processing context.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javax.annotation.Nonnull;

import java.util.List;

/**
 * Matches Jersey's RequestProcessingContext.
 */
public interface XrJerseyRequestProcessingContext {

  /**
   * Empty list when the real getter could not be compiled.
   */
  @Nonnull
  List __xr__getMatchedResourceLocators();

}
