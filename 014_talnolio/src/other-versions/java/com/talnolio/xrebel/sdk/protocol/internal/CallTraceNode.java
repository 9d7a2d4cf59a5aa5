package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Node of a recorded call tree; execution time and own time are kept as separate values.
 */
public interface CallTraceNode {

  long getExecutionTime();

  long getOwnTime();

  Collection<? extends CallTraceNode> children();

  List<UUID> getIOQueryIdList();

  JspStackInfo getJspInfo();

  boolean isRoot();

  MethodInfo methodInfo();

  /**
   * The id of the method of this trace node.
   * @return the id of the method of this trace node or -1 if not applicable
   */
  long methodId();

}
