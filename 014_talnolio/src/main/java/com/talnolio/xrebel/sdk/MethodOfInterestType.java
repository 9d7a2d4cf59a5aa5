/*
 * Tags stored in StackNode's transient type field for recorded frames.
 */
package com.talnolio.xrebel.sdk;

public enum MethodOfInterestType {
  NONE,
  ROOT,
  CUMULATIVE_DELTA,
  PARENT_OF_CUMULATIVE_DELTA,
  OWN_TIME,
  FRAMEWORK_BOUNDARY,
  IO_QUERY, ASYNC_FORK_POINT, ASYNC_TASK
}
