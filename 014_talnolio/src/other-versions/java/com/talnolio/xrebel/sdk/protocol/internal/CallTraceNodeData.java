/*
 * Holds one node of a method call trace tree in final fields and returns them through the
 * CallTraceNode accessors. Children are the same type, so a tree is built bottom-up by passing
 * finished child lists to the constructor.
 */
package com.talnolio.xrebel.sdk.protocol.internal;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CallTraceNodeData implements CallTraceNode {

  public final MethodInfo methodInfo;

  public final long executionTime;
  public final long ownTime;

  public final List<UUID> ioQueryIdList;

  public final JspStackInfo jspInfo;

  public final boolean root;

  public final List<CallTraceNodeData> children;

  /**
   * Leaves every field null, false or zero. Because it is private and unused within the class, it
   * is reachable only by reflection.
   */
  private CallTraceNodeData() {
    this.methodInfo = null;
    this.root = false;
    this.ioQueryIdList = null;
    this.jspInfo = null;
    this.executionTime = 0;
    this.ownTime = 0;
    this.children = null;
  }

  public CallTraceNodeData(MethodInfo methodInfo, long executionTime, long ownTime, List<UUID> ioQueryIdList, JspStackInfo jspInfo, boolean root, List<CallTraceNodeData> children) {
    this.methodInfo = methodInfo;
    this.executionTime = executionTime;
    this.ownTime = ownTime;
    this.ioQueryIdList = ioQueryIdList;
    this.jspInfo = jspInfo;
    this.root = root;
    this.children = children;
  }

  @Override
  public long getExecutionTime() {
    return executionTime;
  }

  @Override
  public long getOwnTime() {
    return ownTime;
  }

  @Override
  public Collection<CallTraceNodeData> children() {
    // A node with null children reports an empty list instead, so callers can iterate without a
    // null check.
    if (children == null) {
      return Collections.emptyList();
    }
    return children;
  }

  @Override
  @JsonIgnore
  public List<UUID> getIOQueryIdList() {
    return ioQueryIdList;
  }

  @Override
  public JspStackInfo getJspInfo() {
    return jspInfo;
  }

  @Override
  public boolean isRoot() {
    return root;
  }

  @Override
  public MethodInfo methodInfo() {
    return methodInfo;
  }

  @Override
  public long methodId() {
    // Always -1, which the interface documents as not applicable. This node identifies its method
    // through methodInfo instead.
    return -1;
  }

  @Override
  public String toString() {
    // String.valueOf prints "null" rather than throwing when methodInfo is absent.
    return String.valueOf(methodInfo);
  }
}
