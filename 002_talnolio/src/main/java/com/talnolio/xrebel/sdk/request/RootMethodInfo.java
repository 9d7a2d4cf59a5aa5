/*
 * Immutable pair of a method name and a source file name, passed to listeners when a request or
 * scheduled task context starts.
 */
package com.talnolio.xrebel.sdk.request;

public class RootMethodInfo {

  public final String methodName;
  public final String sourceFile;

  public RootMethodInfo(String methodName, String sourceFile) {
    this.methodName = methodName;
    this.sourceFile = sourceFile;
  }

  @Override
  public String toString() {
    return "RootMethodInfo{" + "methodName='" + methodName + '\'' + ", sourceFile='" + sourceFile + '\'' + '}';
  }
}
