package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.Handle;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.util.ClassNameUtils;

public class LineNumberInjector extends MethodVisitor {
	private final String logDescriptor;
	private int lastLine = -1;
	private int localIndex = -1;
	private final InstrumentationContext context;

	LineNumberInjector(MethodVisitor mv, int nextLocal, InstrumentationContext context) {
		super(Opcodes.ASM9, mv);
		this.localIndex = nextLocal;
		this.context = context;
		this.logDescriptor = "(L" + context.tracerType + ";I)V";
	}

	@Override
	public void visitLineNumber(int line, Label start) {
		super.visitLineNumber(line, start);
		this.lastLine = line;
	}

	/**
	 * The injected instructions go straight to the next visitor, bypassing this class's overrides,
	 * so they never trigger another flush.
	 */
	private void flushLineNumber() {
		if (lastLine != -1) {
			mv.visitVarInsn(Opcodes.ALOAD, localIndex);
			mv.visitLdcInsn(lastLine);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.tracerType, "logLineNumber", logDescriptor, false);
			lastLine = -1;
		}
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itfs) {
		// Calls owned by TraceLog do not flush, so the pending line waits for the next other call.
		if (!isTraceLogOwner(owner)) {
			flushLineNumber();
		}
		super.visitMethodInsn(opcode, owner, name, desc, itfs);
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		flushLineNumber();
		super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// we might have introduced two new items on the stack for
		// the method call
		super.visitMaxs(maxStack + 2, maxLocals);
	}

	private boolean isTraceLogOwner(String owner) {
		return ClassNameUtils.convertToInternalClassname(TraceLog.class.getName()).equals(owner);
	}
}
