package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.tree.AbstractInsnNode;
import com.talnolio.xrebel.bundled.org.objectweb.asm.tree.MethodInsnNode;
import com.talnolio.xrebel.bundled.org.objectweb.asm.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a whole method (ASM's MethodNode) so that a subclass can inspect its instructions at
 * visitEnd and then replay it to the visitor of its choice.
 */
public abstract class BufferingMethodVisitor extends MethodNode {
	/**
	 * The method's instructions in order, filled at visitEnd.
	 */
	protected final List<BufferedInsn> buffer = new ArrayList<BufferedInsn>();

	protected final InsnClassifier insnClassifier = new InsnClassifier();

	protected BufferingMethodVisitor(int api, int access, String name, String descriptor, String signature, String[] exceptions) {
		super(api, access, name, descriptor, signature, exceptions);
	}

	@Override
	public void visitEnd() {
		// The instruction list is read only after the superclass has finished the method, so the
		// buffer holds every instruction in order.
		super.visitEnd();
		for (AbstractInsnNode node = instructions.getFirst(); node != null; node = node.getNext()) {
			buffer.add(new BufferedInsn(node));
		}
	}

	protected void replay(MethodVisitor mv) {
		// Replays the instruction list, not the buffer. Reordering buffer entries changes nothing,
		// but edits to their nodes are replayed.
		accept(mv);
	}

	/**
	 * Classifies the instructions of a constructor in order: 0 for the super() or this() call, that
	 * is an invokespecial of {@code <init>} not paired with an earlier NEW; 1 for every other one.
	 */
	protected static class InsnClassifier {
		private int pendingNews;

		/**
		 * Call once per instruction from the first, in order, with one classifier per method. For
		 * super(new Foo()): NEW Foo, then Foo.<init> gives 1 and takes the count back to 0, then
		 * the super <init> gives 0.
		 */
		int classify(AbstractInsnNode node) {
			if (node.getOpcode() == Opcodes.NEW) {
				pendingNews++;
			} else if (node.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(((MethodInsnNode) node).name)) {
				if (pendingNews == 0) {
					return 0;
				}
				pendingNews--;
			}
			return 1;
		}
	}
}
