package com.talnolio.javarebel.idea.plugin.javaee;

/**
 * Whether the IDE has the Java EE (web facet) support; without it no web roots are read.
 */
public class JavaeeUtils {

  public static boolean isJavaeePresent() {
    try {
      // false: only checks that the class can be found, without initializing it. A LinkageError
      // counts as absent too.
      Class.forName("com.intellij.javaee.web.facet.WebFacet", false, JavaeeUtils.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
