/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

public interface Integration {

  /**
   * Runs the processor over the named class whenever it loads in {@code cl} or in a class loader
   * below it.
   */
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  /** The cleaner is called on every reload, as long as it is otherwise reachable. */
  void addCacheCleaner(CacheCleaner cleaner);
}
