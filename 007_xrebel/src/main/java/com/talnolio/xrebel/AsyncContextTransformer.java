/*
 * Instruments classes so each object carries an async collector context created in its
 * constructors, and selected instance methods open and close that context around their body. A
 * class visitor from AsyncClassVisitorFactory rejects interfaces and excluded classes, records the
 * class and source-file names, and adds a weak-reference field when the class lacks one.
 * Constructors fill the field with a context from AsyncSinks.create. Matched methods read the
 * field and pass it, with a RootMethodInfo, to AsyncSinks.startAsync. They then call
 * AsyncSinks.stopAsync on every normal return and from a catch-all handler that rethrows.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.FieldVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.sdk.async.AsyncCollectorContext;
import com.talnolio.xrebel.sdk.async.AsyncSinks;
import com.talnolio.xrebel.sdk.async.ExceptionHelper;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.Arrays;

public class AsyncContextTransformer extends VisitorBytecodeProcessor<AsyncContextTransformer.AsyncClassVisitorFactory> implements Opcodes {

    /**
     * Internal, slash-separated names used as call owners and inside the method descriptors of the
     * emitted instructions.
     */
    public static final String asyncSinksType = Type.getInternalName(AsyncSinks.class);
    public static final String asyncContextType = Type.getInternalName(AsyncCollectorContext.class);
    public static final String rootMethodInfoType = Type.getInternalName(RootMethodInfo.class);

    public static final String exceptionHelperType = Type.getInternalName(ExceptionHelper.class);

    /**
     * A class matching this pattern is never rejected by verifyClass, even though the exclude list
     * below covers all of org.apache.*.
     */
    private static final ClassNameFilter includeFilter = new ClassNameFilter(Arrays.asList("org.apache.http.impl.nio.client.*"));

    /**
     * Default patterns plus the platform packages and org.apache; a class matching this and not
     * the include filter is skipped with DoNotTransform.
     */
    private static final ClassNameFilter excludeFilter =
            ClassNameFilter.combine(ClassNameFilter.DEFAULT_PATTERNS,
                    ListFactory.listOf(new String[]{"java.*", "javax.*", "sun.*", "org.apache.*"}));

    /**
     * The matcher picks, by method name and descriptor, which non-static methods get the
     * start/stop calls; constructors are wrapped regardless of it.
     */
    public AsyncContextTransformer(StringMatcher methodMatcher) {
        super(new AsyncClassVisitorFactory(methodMatcher));
    }

    protected static class AsyncClassVisitorFactory implements ClassVisitorFactory {
        private final StringMatcher methodFilter;

        AsyncClassVisitorFactory(StringMatcher methodFilter) {
            this.methodFilter = methodFilter;
        }

        /**
         * Verifies visited class that it is allowed to get instrumented.
         *
         * @throws DoNotTransform if the class is not allowed to get instrumented
         */
        protected void verifyClass(String type, String signature, String superType, String[] interfaces) {
            // When the signature argument is null and the type is a LambdaForm class, both filters
            // are bypassed and the class is allowed.
            if (null == signature && type.startsWith("java/lang/invoke/LambdaForm")) {
                return;
            }
            if (!includeFilter.matches(type)) {
                if (excludeFilter.matches(type)) {
                    throw new DoNotTransform("Skipping blacklisted class " + type);
                }
            }
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public ClassVisitor create(ClassVisitor delegate, String desc) {
            // The visitor keeps per-class state: className is set in visit before any method is
            // visited and is the owner of every emitted field access, sourceFile feeds
            // RootMethodInfo, and hasCtxField decides whether visitEnd adds the field.
            return new ClassVisitor(Opcodes.ASM5, delegate) {
                private boolean hasCtxField;
                private String className;
                private String sourceFile;

                @Override
                public void visit(int version, int access, String name, String signatureArg, String superName, String[] interfaces) {
                    // Interfaces are rejected first because they cannot hold the instance field
                    // that all injected code reads and writes.
                    if ((access & ACC_INTERFACE) == ACC_INTERFACE) {
                        throw new DoNotTransform("Skipping interface " + name);
                    }
                    // verifyClass may throw DoNotTransform, so className is recorded only after
                    // the class has passed both checks.
                    verifyClass(name, desc, superName, interfaces);
                    className = name;
                    super.visit(version, access, name, signatureArg, superName, interfaces);
                }

                @Override
                public void visitSource(String source, String debug) {
                    super.visitSource(source, debug);
                    // sourceFile stays null when the class has no source attribute; the method
                    // prologue then uses an empty string instead.
                    this.sourceFile = source;
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String signature, String outerType, String[] exceptions) {
                    // The delegate is asked first; a null result means the downstream visitor
                    // drops the method, so there is nothing to wrap.
                    MethodVisitor mv = cv.visitMethod(access, name, signature, outerType, exceptions);
                    // sadly this can be null!
                    if (null != mv) {
                        mv = instrumentMethod(access, name, signature, mv);
                    }
                    return mv;
                }

                private MethodVisitor instrumentMethod(final int access, final String name, final String signature, MethodVisitor mv) {
                    // skip bridge methods
                    MethodVisitor rmv = mv;

                    if ((access & Opcodes.ACC_BRIDGE) == Opcodes.ACC_BRIDGE) {
                        return rmv;
                    }
                    // Every constructor is wrapped so the context field gets filled; static
                    // methods are excluded because they have no 'this' to read the field from.
                    if ("<init>".equals(name)) {
                        rmv = instrumentConstructor(access, signature, rmv);

                    } else if ((access & Opcodes.ACC_STATIC) == 0 && methodFilter.matches(name, signature)) {
                        rmv = instrumentAsyncMethod(access, name, signature, rmv);
                    }

                    return rmv;
                }

                // Appends the field initialisation before each normal return. The IFNONNULL check
                // keeps an existing context: when one constructor calls another through this(...),
                // the inner one fills the field and the outer one's return skips creation.
                private ReturnAwareMethodVisitor instrumentConstructor(int access, String descriptor, MethodVisitor mv) {
                    return new ReturnAwareMethodVisitor(mv, access, descriptor) {
                        @Override
                        protected void onReturnInsn(int opcode) {
                            // only add instrumentation when we're exiting normally
                            if (opcode == ATHROW) {
                                return;
                            }

                        /*
                            create a new context and store it in a field
                         */
                            mv.visitVarInsn(ALOAD, 0);
                            mv.visitFieldInsn(GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
                            Label skipCreate = new Label();
                            mv.visitJumpInsn(IFNONNULL, skipCreate);
                            // __xr__ctxRef = new WeakReference(AsyncSinks.create());
                            mv.visitVarInsn(ALOAD, 0);
                            mv.visitTypeInsn(NEW, "java/lang/ref/WeakReference");
                            mv.visitInsn(DUP);
                            mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "create", "()L" + asyncContextType + ";", false);
                            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/ref/WeakReference", "<init>", "(Ljava/lang/Object;)V", false);
                            mv.visitFieldInsn(PUTFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
                            // Both branches reach this label with the stack as it was before the
                            // null check, since PUTFIELD consumed 'this' and the new reference.
                            mv.visitLabel(skipCreate);
                            // NOTE need to keep the stack balanced!
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            // Four extra stack slots cover 'this', the new WeakReference, its
                            // duplicate and the context returned by create, all live at once.
                            super.visitMaxs(maxStack + 4, maxLocals + 2);
                        }
                    };
                }

                // Wraps a matched method: the prologue computes the context into a fresh local,
                // and both the return hooks and the catch-all handler hand that local to
                // stopAsync. startLabel marks the end of the prologue and the start of the
                // protected range.
                private ReturnAwareMethodVisitor instrumentAsyncMethod(int access, String name, String signature, MethodVisitor mv) {
                    ReturnAwareMethodVisitor transformer = new ReturnAwareMethodVisitor(mv, access, signature) {
                        // transformer local state
                        private Label startLabel = new Label();
                        private int contextLocal;

                        @Override
                        protected void onCodeStart() {
                            // Emit instrumentation code
                            // NOTE we need to keep the stack balanced!

                        /*
                         * The following code simply emits:
                         *
                         * AsyncCollectorContext ctx = (__xr__ctxRef != null)
                         *   ? ((AsyncCollectorContext) __xr__ctxRef.get())
                         *   : null;
                         * ctx = AsyncSinks.startAsync(ctx, <root method info>);
                         */
                            // STACK: ..
                            mv.visitVarInsn(ALOAD, 0);
                            // STACK: .., 'this'
                            mv.visitFieldInsn(GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
                            // STACK: .., 'this.__xr__ctxRef'
                            mv.visitInsn(ACONST_NULL);
                            // STACK: .., 'this.__xr__ctxRef', null
                            Label getNull = new Label();
                            // Comparing against the pushed null pops both operands, so each branch
                            // starts with nothing extra on the stack.
                            mv.visitJumpInsn(IF_ACMPEQ, getNull);
                            // STACK: ..
                            // get ctx from ref
                            mv.visitVarInsn(ALOAD, 0);
                            // STACK: .., 'this'
                            mv.visitFieldInsn(GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
                            // STACK: .., 'this.__xr__ctxRef'
                            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/ref/Reference", "get", "()Ljava/lang/Object;", false);
                            // STACK: .., 'ctxRef.get()'
                            mv.visitTypeInsn(CHECKCAST, asyncContextType);
                            // STACK: .., 'ctxRef.get() as AsyncCollectorContext'
                            Label getAfter = new Label();
                            // Jumping over the null push ensures exactly one value, the context or
                            // null, is on the stack at getAfter.
                            mv.visitJumpInsn(GOTO, getAfter);
                            // STACK: ..
                            mv.visitLabel(getNull);
                            mv.visitInsn(ACONST_NULL);
                            // STACK: .., null
                            // store on locals slot
                            mv.visitLabel(getAfter);
                            // The slot allocated here is read again by emitStopAsync at every
                            // exit, so it must hold the startAsync result for the whole body.
                            contextLocal = newLocal(Type.getObjectType(asyncContextType));
                            // STACK: ..[, asc|null]
                            mv.visitVarInsn(ASTORE, contextLocal);
                            // STACK: ..
                            // obtain rootMethodInfo
                            mv.visitVarInsn(ALOAD, contextLocal);
                            // The old context stays beneath the new RootMethodInfo, so both become
                            // the two arguments of startAsync.
                            mv.visitTypeInsn(NEW, rootMethodInfoType);
                            // STACK: .., ctx, rmi
                            mv.visitInsn(DUP);
                            // STACK: .., ctx, rmi, rmi
                            mv.visitLdcInsn(Type.getObjectType(className).getClassName() + "." + name);
                            // The constant pushed before this is the dotted class name plus the
                            // method name: internal name a/b/Worker with method run gives
                            // a/b/Worker → a.b.Worker.run. A class without a source attribute gets
                            // an empty source string.
                            mv.visitLdcInsn(sourceFile != null ? sourceFile : "");
                            // STACK: .., ctx, rmi, rmi, className, sourceFile
                            mv.visitMethodInsn(INVOKESPECIAL, rootMethodInfoType, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V", false);
                            // STACK: .., ctx, rmi
                            mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "startAsync",
                                    "(L" + asyncContextType + ";L" + rootMethodInfoType + ";)L" + asyncContextType + ";", false);
                            // STACK: .., ctx(new)
                            // update local ctx value
                            mv.visitVarInsn(ASTORE, contextLocal);
                            // STACK: ..
                            mv.visitLabel(startLabel);
                            // NOTE: beware of tryCatchBlocks!
                        }

                        @Override
                        protected void onMaxsStart() {
                        /*
                         * try {} finally {} for the whole method body, if start didn't fail
                         */
                            Label endLabel = new Label();
                            // endLabel follows the body, so the protected range runs from
                            // startLabel to here and excludes the prologue. A failure inside
                            // startAsync therefore never reaches stopAsync. The null catch type
                            // makes the handler catch every Throwable, and it starts at endLabel
                            // with the exception on the stack.
                            mv.visitLabel(endLabel);
                            mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

                            // For methods named run, the exception is duplicated so that
                            // registerException consumes one copy and the other stays for ATHROW.
                            if ("run".equals(name)) {
                                // register top level exception
                                mv.visitInsn(DUP);
                                mv.visitMethodInsn(INVOKESTATIC, exceptionHelperType, "registerException", "(Ljava/lang/Throwable;)V", false);
                            }

                            // Only the exception is on the stack here; emitStopAsync pushes and
                            // consumes the context, leaving the exception in place.
                            emitStopAsync();

                            // Rethrowing keeps the original exception visible to the caller after
                            // the context is stopped.
                            mv.visitInsn(ATHROW);
                        }

                        @Override
                        protected void onReturnInsn(int opcode) {
                        /*
                         * Called before each return; exceptional exits are handled by the catch-all block above.
                         */
                            if (opcode != ATHROW) {
                                // Exceptional exits are left to the catch-all handler, so
                                // stopAsync runs exactly once on either path.
                                emitStopAsync();
                            }
                        }

                        // Shared by normal returns and the exception handler; the loaded local
                        // holds the context returned by startAsync, which may be null if
                        // startAsync returned null.
                        private void emitStopAsync() {
                            // do the following:
                            // AsyncSinks.stopAsync(ctx);
                            // STACK: ..
                            mv.visitVarInsn(ALOAD, contextLocal);
                            // STACK: .., ctx
                            mv.visitMethodInsn(INVOKESTATIC, asyncSinksType, "stopAsync", "(L" + asyncContextType + ";)V", false);
                            // STACK: ..
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            // Five extra stack slots cover the prologue's peak: context,
                            // RootMethodInfo, its duplicate and the two string constants.
                            super.visitMaxs(maxStack + 5, maxLocals + 2);
                        }
                    };
                    return transformer;
                }

                @Override
                public FieldVisitor visitField(int access, String name, String fieldDesc, String fieldSignature, Object value) {
                    // If the class already declares a field with this name, visitEnd does not add
                    // a second one.
                    if (name.equals("__xr__ctxRef")) {
                        hasCtxField = true;
                    }
                    return cv.visitField(access, name, fieldDesc, fieldSignature, value);
                }

                @Override
                public void visitEnd() {
                    if (!hasCtxField) {
                        // Private and transient, so default Java serialization ignores it; the
                        // weak reference does not by itself keep the context reachable.
                        FieldVisitor fv = cv.visitField(ACC_PRIVATE | ACC_TRANSIENT, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;", null, null);
                        if (null != fv) {
                            fv.visitEnd();
                        }
                    }
                    cv.visitEnd();
                }
            };
        }
    }

    @Override
    public String toString() {
        // Identifies the transformer by its class name and method filter.
        return getClass().getName() + "@" + processor.methodFilter;
    }

}
