/*
 * Probes whether the running JVM accepts two constructor shapes: a superclass <init> call made in
 * either arm of a branch, and one made inside a try-catch region. Each shape is written with ASM
 * as a small ArrayList subclass, defined in a fresh loader and instantiated. The outcome is kept
 * in a static field, so later calls reuse it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

public class SuperInitVerifier {

	private static Logger log = LoggerFactory.getLogger("XRebel");

	/**
	 * Each probe gets its own ClassDefiner because both probes define the same class name, and one
	 * loader cannot define a name twice.
	 */
	static class ClassDefiner extends ClassLoader {
		Class<?> defineNamedClass(String qualifiedName, byte[] clazz) throws ClassFormatError {
			return defineClass(qualifiedName, clazz, 0, clazz.length);
		}
	}

	/**
	 * Null until the first call; afterwards false when both probes succeeded and true when either
	 * threw.
	 */
	private static Boolean superInitVerified = null;

	public static boolean isSuperInitInBranchSupported() {
		if (superInitVerified == null) {
			try {
				String clazzName = "com/talnolio/xrebel/verify/SuperInitInBranch";
				log.trace("Checking super <init> in branch");
				// newInstance runs the generated constructor, so verification and construction
				// failures both end in the catch below.
				new ClassDefiner().defineNamedClass(clazzName.replace('/', '.'), buildBranchClass(clazzName)).newInstance();
				log.trace("Checking super <init> in try-catch");
				new ClassDefiner().defineNamedClass(clazzName.replace('/', '.'), buildTryCatchClass(clazzName)).newInstance();
				// checks were fine, no need to do the checks again
				superInitVerified = false;
			} catch (Throwable t) {
				log.trace("super <init> verifier broken, instrumenting constructors without super() and this(): " + t);
				superInitVerified = true;
			}
		}
		return superInitVerified;
	}

	private static final Object[] NO_ARGS = new Object[0];

	private static byte[] buildBranchClass(String clazzName) {
		// With flags 0, ASM computes neither frames nor max sizes, so the explicit visitFrame and
		// visitMaxs calls are exactly what the verifier checks.
		ClassWriter writer = new ClassWriter(0);
		writer.visit(51, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, clazzName, null, "java/util/ArrayList", null);

		Label l1 = new Label();
		Label l2 = new Label();

		MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.UNINITIALIZED_THIS }, 0, NO_ARGS);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
		mv.visitInsn(Opcodes.L2I);
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.IADD);
		// The int value of currentTimeMillis() plus one is known only at run time, so the verifier
		// must accept both arms: fall-through calls ArrayList(), the jump to l1 calls
		// ArrayList(15), and both meet at l2.
		mv.visitJumpInsn(Opcodes.IFEQ, l1);

		// [this]
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);

		// After super() the frame types local 0 as the class itself, the state both arms must
		// reach at l2.
		mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { clazzName }, 0, NO_ARGS);
		mv.visitLabel(l2);

		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
		mv.visitInsn(Opcodes.POP);
		mv.visitInsn(Opcodes.RETURN);

		mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.UNINITIALIZED_THIS }, 0, NO_ARGS);
		mv.visitLabel(l1);
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitIntInsn(Opcodes.BIPUSH, 15);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "(I)V", false);
		mv.visitJumpInsn(Opcodes.GOTO, l2);

		mv.visitMaxs(3, 1);
		mv.visitEnd();
		writer.visitEnd();
		return writer.toByteArray();
	}

	private static byte[] buildTryCatchClass(String clazzName) {
		ClassWriter writer = new ClassWriter(0);
		writer.visit(51, Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, clazzName, null, "java/util/ArrayList", null);

		Label l0 = new Label();
		Label l1 = new Label();
		Label l2 = new Label();

		MethodVisitor mv = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitTryCatchBlock(l0, l1, l2, null);
		mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.UNINITIALIZED_THIS }, 0, NO_ARGS);
		mv.visitLabel(l0);

		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
		mv.visitLabel(l1);
		mv.visitInsn(Opcodes.RETURN);

		mv.visitLabel(l2);
		// Local 0 is marked TOP because this may or may not be initialized when the handler is
		// reached; the handler only rethrows.
		mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { Opcodes.TOP }, 1, new Object[] { Type.getInternalName(Throwable.class) });
		mv.visitInsn(Opcodes.ATHROW);

		mv.visitMaxs(3, 1);
		mv.visitEnd();

		writer.visitEnd();
		return writer.toByteArray();
	}

}
