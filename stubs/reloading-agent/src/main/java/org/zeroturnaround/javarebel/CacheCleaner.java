/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

/** An object that drops its cached data about classes when classes reload. */
public interface CacheCleaner {

  void jrClearCache();
}
