/*
 * One node of a recorded call tree: method location, cumulative and own times, a hidden flag,
 * optional JSP details, ids of related I/O events and async tasks, async connection points, and
 * child nodes in traces. Most fields are final, but traces and collapsed can be reassigned after
 * construction. The node kind is derived rather than passed in: it is JSP exactly when JSP info is
 * supplied.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;
import java.util.UUID;

public class StackNodeData {

  public enum StackNodeKind {
    JSP
  }

  @Nullable
  public final String packageName;

  public final String className;

  public final String methodName;

  public final String sourceFileName;

  /**
   * A boxed Integer, but the no-argument constructor sets 0 and the full constructor autoboxes its
   * int, so neither path leaves it null.
   */
  public final Integer lineNumber;

  /** Duration of this call and all its descendant calls. */
  public final double cumulativeTime;

  /** Duration of this call only (only time spent directly inside this method). */
  public final double ownTime;

  /**
   * {@code true} for hidden frames.
   */
  public final boolean hidden;

  @Nullable
  public final StackNodeKind kind;

  @Nullable
  public final JspStackInfo jsp;

  @Nullable
  public final List<UUID> ioEventIds;

  @Nullable
  public final List<UUID> asyncTaskIds;

  /**
   * Child calls of this node; not final, so the list can be replaced after construction.
   */
  public List<StackNodeData> traces;

  @Nullable
  public final List<AsyncConnectionPointData> asyncConnectionPoints;

  /**
   * An optional field that may be used by the UI logic.
   */
  @Nullable
  public Boolean collapsed;

  public StackNodeData() {
    this.packageName = null;
    this.className = null;
    this.methodName = null;
    this.sourceFileName = null;
    this.lineNumber = 0;
    this.cumulativeTime = 0;
    this.ownTime = 0;
    this.hidden = false;
    this.kind = null;
    this.jsp = null;
    this.ioEventIds = null;
    this.asyncTaskIds = null;
    this.traces = null;
    this.asyncConnectionPoints = null;
  }

  public StackNodeData(String packageName,
                       String className,
                       String methodName,
                       String sourceFileName,
                       int lineNumber,
                       double cumulativeTime,
                       double ownTime,
                       boolean hidden,
                       JspStackInfo jsp,
                       List<UUID> ioEventIds,
                       List<UUID> asyncTaskIds,
                       List<StackNodeData> traces,
                       List<AsyncConnectionPointData> asyncConnectionPoints) {
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
    this.sourceFileName = sourceFileName;
    this.lineNumber = lineNumber;
    this.cumulativeTime = cumulativeTime;
    this.ownTime = ownTime;
    this.hidden = hidden;
    // Passing a JspStackInfo makes the kind JSP, and passing null leaves the kind null.
    this.kind = jsp != null ? StackNodeKind.JSP : null;
    this.jsp = jsp;
    this.ioEventIds = ioEventIds;
    this.asyncTaskIds = asyncTaskIds;
    this.traces = traces;
    this.asyncConnectionPoints = asyncConnectionPoints;
  }

  @Override
  public String toString() {
    // Null parts print as "null", so a node with no package but class Foo and method bar prints
    // "StackNodeData [null.Foo.bar]".
    return "StackNodeData [" + packageName + "." + className + "." + methodName + "]";
  }
}
