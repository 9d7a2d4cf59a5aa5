/*
 * Contract for rewriting a class's bytes as it is loaded, given its loader and name.
 */
package com.talnolio.xrebel.cbp;

public interface BytecodeProcessor {

  /**
   * @see java.lang.instrument.ClassFileTransformer#transform
   */
  public byte[] process(ClassLoader loader,
                        String className,
                        byte[] classfileBuffer);

}
