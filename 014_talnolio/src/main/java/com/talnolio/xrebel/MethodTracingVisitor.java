/*
 * Wraps a method body in a trace push and pop. At code start it calls the tracer owner's static
 * push(id) and keeps the returned tracer in a new local; each exit hook whose opcode is not ATHROW
 * calls pop(id, tracer). At method end a catch-all handler over the body also pops and then
 * rethrows. The id comes from a shared counter and is registered as a MethodInfo.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.util.cbp.asm.AbstractMethodBoundariesAwareVisitor;

public final class MethodTracingVisitor extends AbstractMethodBoundariesAwareVisitor {

	// sequential id for trace log purposes
	final long id = TraceCollectingTransformer.instanceCounter.getAndIncrement();
	final MethodInfo methodInfo;
	private static final Object[] throwableFrame = { "java/lang/Throwable" };

	private final String pushDescriptor, popDescriptor;

	private final InstrumentationContext context;

	/**
	 * Index of the local variable that stores result of push()
	 */
	private int contextLocal = -1;

	private Label tryStart = new Label();

	MethodTracingVisitor(MethodVisitor mv, InstrumentationContext context, int access, String methodName, String methodNameDesc, boolean logLines, String sourceFile,
			String packageName, String simpleClazzName) {
		super(mv, access, methodNameDesc);
		this.context = context;
		// Allocated in the constructor so that the slot exists before visitCode stores into it and
		// before LineNumberInjector, which reads the same slot, is built.
		this.contextLocal = newLocal(Type.getObjectType(context.tracerType));
		this.pushDescriptor = "(J)L" + context.tracerType + ";";
		this.popDescriptor = "(JL" + context.tracerType + ";)V";

		if (context.logLineNumbers && logLines) {
			this.mv = new LineNumberInjector(this.mv, contextLocal, context);
		}
		this.methodInfo = context.traceRegistry.createMethodInfo(id, packageName, simpleClazzName, methodName, sourceFile);
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitLdcInsn(id);
		// [id] → [traceLog]
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.tracerOwner, "push", pushDescriptor);
		mv.visitVarInsn(Opcodes.ASTORE, contextLocal);
		mv.visitLabel(tryStart);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// emitPop pushes the long id (two slots) and the tracer (one slot), so the method needs at
		// least three more stack slots than the original code.
		super.visitMaxs(maxStack + 4, maxLocals);
	}

	@Override
	protected void onMethodEnd() {
		Label catchProbe = new Label();
		//@formatter:off
				Object[] locals = new Object[] {};
				super.visitFrame(
						Opcodes.F_NEW,
						locals.length, locals,
						1, throwableFrame);
				//@formatter:on

		mv.visitLabel(catchProbe);
		mv.visitTryCatchBlock(tryStart, catchProbe, catchProbe, null);
		emitPop();
		// [throwable]
		mv.visitInsn(Opcodes.ATHROW);
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Thrown exits skip the pop because the exception reaches the catch-all handler, which
		// pops before rethrowing; popping here too would pop twice.
		if (opcode != Opcodes.ATHROW) {
			emitPop();
		}
	}

	private void emitPop() {
		// [] → [id]
		mv.visitLdcInsn(id);
		// [id] → [id, traceLog]
		mv.visitVarInsn(Opcodes.ALOAD, contextLocal);
		// [id, traceLog] → []
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.tracerOwner, "pop", popDescriptor);
	}
}
