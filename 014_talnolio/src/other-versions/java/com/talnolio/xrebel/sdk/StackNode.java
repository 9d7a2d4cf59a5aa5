/*
 * One node of a recorded call tree. It holds the frame's location, its cumulative and own time, a
 * hidden flag, and the ids of IO queries, async tasks and async connection points attributed to
 * it, plus child nodes in traces. The constructor leaves parent and traces null until assigned.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.List;
import java.util.UUID;

public class StackNode {
  
  /**
   * methodId, parent and type are transient, so Java serialization leaves them out.
   */
  public final transient long methodId;
  public transient StackNode parent;

  @Nullable
  public final String packageName;
  public final String className;
  public final String methodName;
  public final String sourceFileName;
  public final int lineNumber;

  public final double cumulativeTime;
  public final double ownTime;
  public boolean hidden;
  public final JspStackInfo jsp;

  public List<UUID> ioQueries;
  public List<UUID> asyncTasks;
  public final List<UUID> asyncConnectionPoints;

  public transient MethodOfInterestType type;
  public List<StackNode> traces;

  public StackNode(
          long methodId, 
          String packageName,
          String className, 
          String methodName, 
          String sourceFileName, 
          int lineNumber, 
          double cumulativeTime, 
          double ownTime, 
          boolean hidden, 
          List<UUID> ownIoQueries, 
          List<UUID> ownAsyncTasks,
          MethodOfInterestType type,
          JspStackInfo jsp,
          List<UUID> asyncConnectionPoints) 
  {
    super();
    this.methodId = methodId;
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
    this.sourceFileName = sourceFileName;
    this.lineNumber = lineNumber;
    this.cumulativeTime = cumulativeTime;
    this.ownTime = ownTime;
    this.hidden = hidden;
    this.ioQueries = ownIoQueries;
    this.asyncTasks = ownAsyncTasks;
    this.type = type;
    this.jsp = jsp;
    this.asyncConnectionPoints = asyncConnectionPoints;
  }

  @Override
  public String toString() {
    // A className of Foo, a methodName of bar and a cumulativeTime of 12.345 print as
    // "Foo.bar(12.35)"; the decimal separator follows the default locale.
    return "" + className + "." + methodName + "(" + String.format("%.2f", cumulativeTime) + ")";
  }
}
