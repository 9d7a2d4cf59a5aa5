/*
 * Splits a fully qualified class name at its last dot, for example "com.foo.Bar" into package
 * "com.foo" and simple name "Bar".
 */
package com.talnolio.xrebel;

public class ClassName {

  public final String packageName;
  public final String simpleName;

  public ClassName(String className) {
    String simpleName = "";
    String packageName = null;

    if (className != null) {
      int lastDotIndex = className.lastIndexOf('.');
      if (lastDotIndex >= 0) {
        packageName = className.substring(0, lastDotIndex);
      }
      // A name without a dot keeps a null package, and a trailing dot leaves the simple name
      // empty, so "Bar" gives null and "Bar", and "com.foo." gives "com.foo" and "".
      if (lastDotIndex < className.length() - 1) {
        simpleName = className.substring(lastDotIndex + 1);
      }
    }

    this.simpleName = simpleName;
    this.packageName = packageName;
  }
}
