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

  /**
   * Has the search record the method signatures of the named class when it meets it as a supertype.
   */
  void registerClassName(String className);

  /**
   * Called by the search for each supertype of a class that the loader defines.
   *
   * @param internalName internal name, e.g. "com/foo/Bar"
   */
  void supertypeFound(ClassLoader loader, String internalName);
}
