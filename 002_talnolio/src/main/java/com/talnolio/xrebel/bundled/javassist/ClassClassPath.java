package com.talnolio.xrebel.bundled.javassist;

import java.io.InputStream;
import java.net.URL;

/**
 * A <code>ClassPath</code> that obtains class files through
 * <code>getResourceAsStream()</code> of a given <code>Class</code>.
 */
public class ClassClassPath implements ClassPath {
  private Class thisClass;

  /**
   * Creates a class path that looks up class files through the given class.
   */
  public ClassClassPath(Class c) { thisClass = c; }

  /**
   * Defaults to Object.class, so lookups go through the class loader that loaded Object.
   */
  ClassClassPath() {
    this(Object.class);
  }

  /**
   * Opens the class file for reading.
   *
   * @param classname  a fully-qualified class name.
   * @return null when the class file could not be found.
   */
  public InputStream openClassfile(String classname) {
    // The leading '/' makes the resource name absolute, so the lookup does not depend on the
    // package of thisClass, e.g. "a.b.C" becomes "/a/b/C.class".
    String jarname = "/" + classname.replace('.', '/') + ".class";
    return thisClass.getResourceAsStream(jarname);
  }

  /**
   * Obtains the URL of the specified class file.
   *
   * @param classname  a fully qualified class name.
   * @return null when the class file could not be found.
   */
  public java.net.URL find(String classname) {
    // Same name mapping as openClassfile, so both methods look at the same resource.
    String jarname = "/" + classname.replace('.', '/') + ".class";
    return thisClass.getResource(jarname);
  }

  /**
   * Get rid of this object.
   */
  public void close() {}

  /**
   * Returns this search path as a string.
   */
  public String toString() { return thisClass.getName() + ".class"; }
}
