package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * A {@link BufferingMethodVisitor} that wraps a constructor with optional super()/this() calls and
 * {@link CtorTracingVisitor}.
 */
public class CtorInstrumentingVisitor extends BufferingMethodVisitor {
	private MethodVisitor delegate;
	/**
	 * Created eagerly, which registers a method id even if the constructor is later replayed to
	 * the plain delegate.
	 */
	private final CtorTracingVisitor ctorVisitor;

	public CtorInstrumentingVisitor(
			MethodVisitor mv,
			InstrumentationContext context,
			String owner,
			int access,
			String name,
			String descriptor,
			String signature,
			String[] exceptions,
			boolean logLines,
			String sourceFile,
			String packageName,
			String className) {
		super(Opcodes.ASM9, access, name, descriptor, signature, exceptions);
		this.delegate = mv;

		ctorVisitor = new CtorTracingVisitor(mv, context, access, owner, name, descriptor, logLines, sourceFile, packageName, className);
	}

	@Override
	public void visitEnd() {
		// The whole constructor is buffered first, because whether it calls super() or this() is
		// known only at the end.
		super.visitEnd();

		// only constructors without a super() or this() call are traced by the CtorTracingVisitor
		if (buffer.size() == 0 || !containsSuperCall(buffer)) {
			delegate = ctorVisitor;
		}

		replay(delegate);
	}

	private boolean containsSuperCall(List<BufferedInsn> insns) {
		for (BufferedInsn insn : insns) {
			// A classification of 0 counts as a super() or this() call.
			if (insnClassifier.classify(insn.node) == 0) {
				return true;
			}
		}
		return false;
	}

}
