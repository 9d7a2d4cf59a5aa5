/*
 * Types a StackNode can take; any type but NONE hides it through changeType.
 */
package com.talnolio.xrebel.sdk;

public enum MethodOfInterestType {

  NONE, ROOT, CUMULATIVE_DELTA, PARENT_OF_CUMULATIVE_DELTA, OWN_TIME,
  FRAMEWORK_BOUNDARY, IO_QUERY;

}
