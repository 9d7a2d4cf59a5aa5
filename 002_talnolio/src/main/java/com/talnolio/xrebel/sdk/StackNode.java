/*
 * Node of a profiled call tree that carries timing and links to IO and ORM queries. Its method
 * name can be suffixed with its type's ordinal, and changing its type also updates whether it is
 * hidden.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.List;
import java.util.UUID;

public class StackNode {

  public transient StackNode parent;
  public transient MethodOfInterestType type;

  /**
   * Kept apart from methodName so that addTypeToName always starts from the name given to the
   * constructor. For example, doGet with OWN_TIME gives doGet_4, and a later call with ROOT gives
   * doGet_1, not doGet_4_1.
   */
  private transient final String originalMethodName;

  public final transient long methodId;
  public final String packageName;
  public String className;
  public String methodName;
  public final String sourceFileName;
  public final double cumulativeTime;
  public final double ownTime;
  public boolean hidden;

  public final JspStackInfo jsp;

  // add some indices to IO/ORM nodes
  public List<UUID> ioQueries;
  public UUID ormQuery;

  public List<StackNode> traces;

  public Boolean asyncStart;
  public Boolean async;//marks async spans

  public StackNode(long methodId, String packageName, String className, String methodName, String sourceFileName, double cumulativeTime, double ownTime, boolean hidden, List<UUID> ioQueries, UUID ormQuery, MethodOfInterestType type, JspStackInfo jsp, Boolean async) {
    this.methodId = methodId;
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
    this.sourceFileName = sourceFileName;
    this.originalMethodName = methodName;
    this.cumulativeTime = cumulativeTime;
    this.ownTime = ownTime;
    this.hidden = hidden;
    this.ioQueries = ioQueries;
    this.ormQuery = ormQuery;
    this.type = type;
    this.jsp = jsp;
    this.async = async;
  }

  // Appends the ordinal of the method type to the original method name.
  public void addTypeToName() {
    // type must be set here, or type.ordinal() throws NullPointerException.
    this.methodName = originalMethodName + "_" + type.ordinal();
  }

  @Override
  public String toString() {
    // For a cumulativeTime of 12.5 this prints Foo.bar(12.50); the decimal separator follows the
    // default locale.
    return "" + className + "." + methodName + "(" + String.format("%.2f", cumulativeTime) + ")";
  }

  public void changeType(MethodOfInterestType type) {
    this.type = type;
    // Any type other than NONE hides the node.
    this.hidden = (type != MethodOfInterestType.NONE);
  }

  @JsonIgnore
  public String getFQNClassName() {
    // A null or empty package gives the bare class name, such as Foo; otherwise the result is the
    // dotted name, such as com.app.Foo.
    if (packageName == null || packageName.isEmpty()) {
      return className;
    } else {
      return packageName + "." + className;
    }
  }

}
