package com.talnolio.xrebel.sdk.traces;

/**
 * Decides which classes get their methods traced.
 */
public interface TracingFilter {

  /**
   * Takes dotted names such as java.lang.String, not slash-separated ones.
   */
  boolean isTracedClass(String dotClassName);
}
