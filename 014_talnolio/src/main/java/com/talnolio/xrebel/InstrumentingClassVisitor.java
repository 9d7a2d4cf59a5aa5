package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.util.ClassNameUtils;

import java.util.Map;
import java.util.Set;

public class InstrumentingClassVisitor extends ClassVisitor {
	// package of the class being visited
	private String packageName;

	// class simple name
	private String simpleName;

	// source file of the class being visited, e.g. 'A.java', can be null
	private String sourceFile;

	// whether the whole class should have line tracking enabled
	boolean logLines = true;

	// for each method, should line tracking be enabled, may be false if the
	// method is too long
	private boolean logLinesEnabled = false;

	private final InstrumentationContext context;

	private final Map<String, MethodStats> methodRecords;

	private final boolean rewriteConstructors;

	private String internalName;

	InstrumentingClassVisitor(ClassVisitor delegate, InstrumentationContext context, Map<String, MethodStats> methodRecords, boolean rewriteConstructors) {
		super(Opcodes.ASM9, delegate);
		this.context = context;
		this.methodRecords = methodRecords;
		this.rewriteConstructors = rewriteConstructors;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		cv.visit(version, access, name, signature, superName, interfaces);
		int lastSlashPos = name.lastIndexOf('/');
		this.simpleName = lastSlashPos > -1 ? name.substring(lastSlashPos + 1) : name;
		// Classes in the default package get a null packageName, so the whitelist key becomes
		// "null.SimpleName".
		this.packageName = lastSlashPos > -1 ? ClassNameUtils.convertSlashesToDots(name.substring(0, lastSlashPos)) : null;

		this.logLines = true;
		internalName = name;
	}

	@Override
	public void visitSource(String source, String debug) {
		super.visitSource(source, debug);
		this.sourceFile = source;
	}

	/**
	 * Returns the delegate unchanged when the method is not instrumented, so uninstrumented
	 * methods pass straight through.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
		MethodVisitor delegate = cv.visitMethod(access, methodName, desc, signature, exceptions);

		if (null == delegate) {
			// 'may return null if the visitor is not interested in visiting this method'
			return null;
		}

		boolean isConstructor = methodName.equals("<init>");
		if (isConstructor && skipsConstructorRewrite()) {
			return delegate;
		}
		// Reset per method from the class flag, because fitsMethodSizeLimit may clear it for this
		// method only.
		this.logLinesEnabled = logLines;
		if (shouldInstrument(methodName, desc, access)) {
			// When constructors are unsupported, they are either rewritten through the buffering
			// visitor or left untouched.
			if (isConstructor && TraceCollectingTransformer.CONSTRUCTORS_UNSUPPORTED) {
				if (rewriteConstructors) {
					return new CtorInstrumentingVisitor(delegate, context, internalName, access, methodName, desc, signature, exceptions,
							logLinesEnabled, sourceFile, packageName, simpleName);
				} else {
					return delegate;
				}
			} else {
				return new MethodTracingVisitor(delegate, context, access, methodName, desc, logLinesEnabled, sourceFile, packageName, simpleName);
			}
		} else {
			return delegate;
		}
	}

	// constructors are never skipped
	private boolean skipsConstructorRewrite() {
		return false;
	}

	/**
	 * A per-class whitelist, keyed by "package.SimpleName", restricts instrumentation to listed
	 * names or name+descriptor; no entry means every method is a candidate.
	 */
	private boolean shouldInstrument(String methodName, String desc, int access) {
		String fullName = methodName + desc;
		final MethodStats mRecord = methodRecords.get(fullName);
		final Set<String> whitelist = context.methodFilter.get(packageName + "." + simpleName);
		if (whitelist != null && !whitelist.contains(methodName) && !whitelist.contains(fullName))
			return false;

		//@formatter:off
		return !methodName.startsWith("__xr__")
				&& !mRecord.getFlagged()
				&& !methodName.equals("<clinit>")
				&& !isBridgeMethod(access)
				&& !methodName.startsWith("access$")
				&& fitsMethodSizeLimit(mRecord);
		//@formatter:on
	}

	private boolean isBridgeMethod(int access) {
		return (access & Opcodes.ACC_BRIDGE) != 0;
	}

	private boolean fitsMethodSizeLimit(MethodStats mRecord) {
		// Java code size limitation for a method is 64K bytecodes. We will do our internal size
		// accounting here and disable line tracking within the method if needed.
		// Magic numbers: ~20 bytes is the header of the try/catch block, ~10 bytes is what we add for every return
		int proposedSize = mRecord.getSize() + 22;
		int proposedSizeWithReturns = proposedSize + 11 * mRecord.getCallCount();
		if (proposedSize > 65534) {
			return false;
		} else if (proposedSizeWithReturns > 65534) {
			this.logLinesEnabled = false;
		}
		return true;
	}

}
