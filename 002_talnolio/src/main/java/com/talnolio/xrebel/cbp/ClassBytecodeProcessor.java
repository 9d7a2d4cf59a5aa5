/*
 * Transforms one class's bytes, given its defining loader and internal name.
 */
package com.talnolio.xrebel.cbp;

public interface ClassBytecodeProcessor extends BytecodeProcessor {
	public byte[] process(ClassLoader cl, String internalName, byte[] bytes);
}
