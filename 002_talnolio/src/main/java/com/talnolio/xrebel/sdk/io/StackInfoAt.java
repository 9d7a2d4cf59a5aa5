/*
 * Immutable holder pairing a StackInfo with a class name and a method name; IOQuery copies one
 * from the current ORM context.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.StackInfo;

public class StackInfoAt {
  public final StackInfo info;
  public final String className;
  public final String methodName;

  public StackInfoAt(StackInfo info, String className, String methodName) {
    this.info = info;
    this.className = className;
    this.methodName = methodName;
  }
}
