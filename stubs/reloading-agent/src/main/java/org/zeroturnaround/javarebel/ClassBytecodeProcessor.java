/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package org.zeroturnaround.javarebel;

/** Rewrites the bytecode of a class as it loads. */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
