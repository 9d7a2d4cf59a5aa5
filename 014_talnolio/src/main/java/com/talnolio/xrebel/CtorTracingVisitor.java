package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.bundled.org.objectweb.asm.commons.AdviceAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Instruments a constructor method which has no super() or this() call.
 */
public final class CtorTracingVisitor extends AdviceAdapter {

	// sequential id for trace log purposes
	private final long id = TraceCollectingTransformer.instanceCounter.getAndIncrement();

	/**
	 * Stack map entry for the catch handler: the only stack item is the caught Throwable.
	 */
	private final Object[] throwableFrame = { "java/lang/Throwable" };

	/**
	 * Whether the line number logs should be enabled (may be disabled by the InstrumentingClassVisitor
	 * because the method might hit the limit of 65534 bytes)
	 */
	private final boolean logLines;

	/**
	 * Our helper type
	 */
	private final InstrumentationContext context;

	/**
	 * Owner class and type descriptor, needed for the frame bookkeeping
	 */
	private final String owner, descriptor;

	private Label tryStart = new Label(), tryEnd = new Label();

	/**
	 * Index of the local variable that stores result returned by push()
	 */
	private int contextLocal = -1;

	private final String pushDescriptor;

	private final String popDescriptor;

	CtorTracingVisitor(
			MethodVisitor mv,
			InstrumentationContext context,
			int access,
			String owner,
			String name,
			String desc,
			boolean logLines,
			String sourceFile,
			String packageName,
			String className) {
		super(Opcodes.ASM9, mv, access, name, desc);
		this.context = context;
		this.logLines = logLines;
		this.owner = owner;
		this.descriptor = desc;
		this.pushDescriptor = "(J)L" + context.tracerType + ";";
		this.popDescriptor = "(JL" + context.tracerType + ";)V";

		context.traceRegistry.createMethodInfo(id, packageName, className, name, sourceFile);
	}

	/**
	 * The trace log local is allocated only here, after the super() point, so LineNumberInjector
	 * is installed with a valid index.
	 */
	@Override
	protected void onMethodEnter() {
		this.contextLocal = newLocal(Type.getObjectType(context.tracerType));
		if (context.logLineNumbers && logLines) {
			mv = new LineNumberInjector(mv, contextLocal, context);
		}

		mv.visitLdcInsn(id);
		// push(id) returns the trace log, stored for the pop in every exit path and in the catch
		// handler.
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.tracerOwner, "push", pushDescriptor);
		mv.visitVarInsn(Opcodes.ASTORE, contextLocal);
		mv.visitLabel(tryStart);
	}

	@Override
	protected void onMethodExit(int opcode) {
		// Each exit marks tryEnd again, so the last exit decides where the protected range ends.
		mv.visitLabel(tryEnd);

		// ATHROW exits skip the pop, since the catch-all handler pops before rethrowing; popping
		// here too would pop twice.
		if (opcode != Opcodes.ATHROW) {
			emitPop(mv);
		}

		super.onMethodExit(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// generate catch block
		mv.visitLabel(tryEnd);
		// A catch-all (null type) handler starting at tryEnd, so any throwable from the body pops
		// the trace log and is rethrown.
		mv.visitTryCatchBlock(tryStart, tryEnd, tryEnd, null);
		List<Object> l = buildFrameLocals();

		// Frame locals must match the method's entry layout plus the trace log local; this holds
		// only if the body adds no locals before it.
		mv.visitFrame(Opcodes.F_NEW, l.size(), l.toArray(),
				1, throwableFrame);

		emitPop(mv);

		// [throwableRef]
		mv.visitInsn(Opcodes.ATHROW);
		// Four extra stack slots cover the pushed long id (two slots) and the trace log reference.
		mv.visitMaxs(maxStack + 4, maxLocals + 4);
	}

	/**
	 * Frame locals for the catch block: the owner and the arguments, followed by the trace log local.
	 */
	private List<Object> buildFrameLocals() {
		List<Object> l = frameLocalsFor(owner, descriptor);
		l.add(context.tracerType);
		return l;
	}

	/**
	 * Construct a locals frame for the given method signature assuming that all args
	 * will be accessible as locals fields.
	 */
	private List<Object> frameLocalsFor(String owner, String desc) {
		List<Object> l = new ArrayList<Object>() {
		};
		l.add(owner);

		Type[] args = Type.getArgumentTypes(desc);
		for (Type argType : args) {
			l.add(toFrameType(argType));
		}

		return l;
	}

	private void emitPop(MethodVisitor mv) {
		// [] → [id]
		mv.visitLdcInsn(id);
		// [id] → [id, traceLog]
		mv.visitVarInsn(Opcodes.ALOAD, contextLocal);
		// [id, traceLog] → []
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, context.tracerOwner, "pop", popDescriptor);
	}

	/**
	 * Booleans, chars, bytes and shorts all occupy INTEGER slots in a verifier frame.
	 */
	private Object toFrameType(Type argType) {
		switch (argType.getSort()) {
		case Type.BOOLEAN:
		case Type.CHAR:
		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
			return Opcodes.INTEGER;
		case Type.FLOAT:
			return Opcodes.FLOAT;
		case Type.LONG:
			return Opcodes.LONG;
		case Type.DOUBLE:
			return Opcodes.DOUBLE;
		case Type.ARRAY:
			return argType.getDescriptor();
		case Type.OBJECT:
		default:
			return argType.getInternalName();
		}
	}

}
