package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.tree.AbstractInsnNode;

/**
 * One instruction held by a {@link BufferingMethodVisitor}.
 */
class BufferedInsn {
	/**
	 * The same node object as in the method's instruction list, not a copy, so changes to it show
	 * in the replay.
	 */
	final AbstractInsnNode node;

	BufferedInsn(AbstractInsnNode node) {
		this.node = node;
	}
}
