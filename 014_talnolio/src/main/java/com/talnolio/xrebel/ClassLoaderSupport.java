package com.talnolio.xrebel;

/**
 * Tells the boot-time services which classes are left out of the search for processors registered
 * on interfaces and superclasses.
 */
public interface ClassLoaderSupport {

  /**
   * Leaves every class of the package (and its subpackages) out of the search.
   */
  void excludePackage(String packageName);

  /**
   * @param className internal name, e.g. "com/foo/Bar"
   */
  boolean isExcluded(String className);
}
