/*
 * Splits a dotted name at its last dot: "java.lang.String" gives package "java.lang" and class
 * "String", and "Foo" gives a null package. A null name gives a null package and an empty class.
 */
package com.talnolio.xrebel.util;

public class FqnClassName {
  public final String packageName;
  public final String className;
  
  public FqnClassName(String fqn) {
    String cls = "";
    String pkg = null;
    if (fqn != null) {
      int idx = fqn.lastIndexOf('.');
  
      if (idx >= 0) {
        pkg = fqn.substring(0, idx);
      }
  
      if (idx < fqn.length() - 1) {
        cls = fqn.substring(idx + 1);
      }
    }
    
    this.className = cls;
    this.packageName = pkg;
  }
}
