/*
 * Contract for transforming a class's bytecode, given its defining loader and name.
 */
package com.talnolio.xrebel.sdk.trans;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader loader, String className, byte[] bytecode);
}
