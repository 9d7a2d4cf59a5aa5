package com.talnolio.xrebel.sdk.io;

/**
 * Stub that will be the result of an operation.
 */
public interface IOQueryStub {
  /**
   * Yields the completed query once the operation has finished.
   */
  IOQuery getFinalIOQuery();
}
