/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

/** Finds class files without loading the classes. */
public interface ClassResourceSource {

  /** @return the class file of the named class, or null */
  URL getClassResource(String className);
}
