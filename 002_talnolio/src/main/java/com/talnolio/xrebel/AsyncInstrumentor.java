/*
 * Bytecode transformer, built on ASM, that tracks asynchronous work per object. For every class it
 * accepts, it adds a private transient WeakReference field named __xr__ctxRef unless the class
 * already declares it. Constructors are patched to fill that field with a new context from
 * AsyncSinks.create when it is still null. Methods matched by the delegate signature are wrapped
 * so they call AsyncSinks.startAsync on entry and stopAsync on every exit, including exits by
 * exception. The wrap visitor records the class name and source file in visit and visitSource,
 * which ASM calls before any visitMethod, so the method patches can embed them.
 */
package com.talnolio.xrebel;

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

public class AsyncInstrumentor extends Instrumentor<AsyncInstrumentor.ClassTransformer> implements Opcodes {

  public static final String ASYNC_SINKS_NAME = Type.getInternalName(AsyncSinks.class);
  public static final String ASYNC_CONTEXT_NAME = Type.getInternalName(AsyncCollectorContext.class);
  public static final String ROOT_METHOD_INFO_NAME = Type.getInternalName(RootMethodInfo.class);
  public static final String EXCEPTION_HELPER_NAME = Type.getInternalName(ExceptionHelper.class);

  /**
   * Matches within this filter are exempted from the blacklist, so the Apache NIO HTTP client
   * classes are instrumented even though org.apache.* is blacklisted.
   */
  private static final ClassNameFilter httpClientFilter = new ClassNameFilter(Arrays.asList("org.apache.http.impl.nio.client.*"));
  private static final ClassNameFilter blacklistFilter = ClassNameFilter.create(
    ClassNameFilter.DEFAULT,
    ListUtil.asList(new String[]{
      "java.*",
      "javax.*",
      "sun.*",
      "org.apache.*"
    })
  );

  public AsyncInstrumentor(MethodSignature delegate) {
    super(new ClassTransformer(delegate));
  }

  protected static class ClassTransformer implements Instrumentor.Transformer {

    private final MethodSignature delegate;

    ClassTransformer(MethodSignature delegate) {
      this.delegate = delegate;
    }

    protected void checkClass(String name, String owner, String superName, String[] interfaces) {
      // Classes with no owner whose names start with the LambdaForm prefix return here without
      // being checked against the blacklist.
      if (owner == null && name.startsWith("java/lang/invoke/LambdaForm")) {
        return; // hidden anonymous class
      }

      if (!httpClientFilter.matches(name) && blacklistFilter.matches(name)) {
        throw new SkipInstrumentationException("Skipping blacklisted class " + name);
      }
    }

    @Override
    public ClassVisitor wrap(ClassVisitor cv, final String owner) {
      return new ClassVisitor(Opcodes.ASM5, cv) {

        private boolean hasCtxRef;
        private String className;
        private String sourceFileName;

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
          // Interfaces are refused because the JVM does not allow them to declare the private
          // instance field this transformer adds.
          if ((access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE) {
            throw new SkipInstrumentationException("Skipping interface " + name);
          }

          checkClass(name, owner, superName, interfaces);

          className = name;
          super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public void visitSource(String source, String debug) {
          super.visitSource(source, debug);
          sourceFileName = source;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
          MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
          if (mv != null) {
            mv = instrumentMethod(access, name, desc, mv);
          }
          return mv;
        }

        // Bridge methods are returned unchanged. Constructors always get the field set-up. Other
        // methods get the start/stop wrapping only when the delegate matches their name and
        // descriptor, so a constructor is never wrapped as an async method.
        private MethodVisitor instrumentMethod(int access, String name, String desc, MethodVisitor mv) {
          // skip bridge methods
          if ((access & Opcodes.ACC_BRIDGE) == Opcodes.ACC_BRIDGE) {
            return mv;
          }
          if ("<init>".equals(name)) {
            mv = instrumentConstructor(access, desc, mv);
          } else if (delegate.matches(name, desc)) {
            mv = instrumentAsyncMethod(access, name, desc, mv);
          }
          return mv;
        }

        private InstrumentingMethodVisitor instrumentConstructor(int access, String desc, MethodVisitor mv) {
          return new InstrumentingMethodVisitor(mv, access, desc) {

            @Override
            protected void onInstruction(int i) {
              // For every opcode passed here except ATHROW, code is inserted that creates the
              // context only if the field is still null.
              if (i == Opcodes.ATHROW) {
                return;
              }

              // set a ref to the async context
              mv.visitVarInsn(ALOAD, 0);
              mv.visitFieldInsn(Opcodes.GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
              Label labelEnd = new Label();
              // With constructor chaining, the first constructor to reach this point stores the
              // reference, and outer constructors then find it non-null and keep the same context.
              mv.visitJumpInsn(Opcodes.IFNONNULL, labelEnd);
              mv.visitVarInsn(ALOAD, 0);
              mv.visitTypeInsn(Opcodes.NEW, "java/lang/ref/WeakReference");
              mv.visitInsn(Opcodes.DUP);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, ASYNC_SINKS_NAME, "create", "()L" + ASYNC_CONTEXT_NAME + ";", false);
              mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/ref/WeakReference", "<init>", "(Ljava/lang/Object;)V", false);
              mv.visitFieldInsn(Opcodes.PUTFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
              mv.visitLabel(labelEnd);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
              // The inserted sequence holds at most four stack values at once: this, the new
              // WeakReference, its duplicate and the created context.
              super.visitMaxs(maxStack + 4, maxLocals + 2);
            }
          };
        }

        private InstrumentingMethodVisitor instrumentAsyncMethod(int access, final String name, final String desc, MethodVisitor mv) {
          return new InstrumentingMethodVisitor(mv, access, desc) {

            private int contextLocal;
            private Label tryStart = new Label();

            @Override
            protected void onMethodEnter() {
              mv.visitVarInsn(ALOAD, 0);
              mv.visitFieldInsn(Opcodes.GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
              // Comparing the field with null and then reading it again means a missing field
              // value and a reference whose target was collected both leave null in the local.
              mv.visitInsn(Opcodes.ACONST_NULL);
              // if ref == null then set ctx to null
              // otherwise, get ctx from reference
              Label labelElse = new Label();
              mv.visitJumpInsn(Opcodes.IF_ACMPEQ, labelElse);
              mv.visitVarInsn(ALOAD, 0);
              mv.visitFieldInsn(Opcodes.GETFIELD, className, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;");
              mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/ref/Reference", "get", "()Ljava/lang/Object;", false);
              mv.visitTypeInsn(Opcodes.CHECKCAST, ASYNC_CONTEXT_NAME);
              Label labelEnd = new Label();
              mv.visitJumpInsn(Opcodes.GOTO, labelEnd);
              mv.visitLabel(labelElse);
              mv.visitInsn(Opcodes.ACONST_NULL);

              mv.visitLabel(labelEnd);
              // The local slot is assigned here on entry, and every later stopAsync call reads the
              // context from it.
              contextLocal = newLocal(Type.getObjectType(ASYNC_CONTEXT_NAME));
              mv.visitVarInsn(ASTORE, contextLocal);

              mv.visitVarInsn(ALOAD, contextLocal);

              mv.visitTypeInsn(NEW, ROOT_METHOD_INFO_NAME);
              mv.visitInsn(DUP);
              // The root method is named with the dotted class name plus the method name; for
              // example, internal name a/b/Task and method run give "a.b.Task.run".
              mv.visitLdcInsn(Type.getObjectType(className).getClassName() + "." + name);
              // A missing SourceFile attribute becomes "", because an LDC constant cannot be null.
              mv.visitLdcInsn(sourceFileName != null ? sourceFileName : "");
              mv.visitMethodInsn(INVOKESPECIAL, ROOT_METHOD_INFO_NAME, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V", false);

              // startAsync receives the stored context and the RootMethodInfo, and its returned
              // context replaces the local, so stopAsync gets the context that startAsync
              // produced.
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, ASYNC_SINKS_NAME, "startAsync", "(L" + ASYNC_CONTEXT_NAME + ";" + "L" + ROOT_METHOD_INFO_NAME + ";)L" + ASYNC_CONTEXT_NAME + ";", false);
              mv.visitVarInsn(ASTORE, contextLocal);

              mv.visitLabel(tryStart);
            }

            @Override
            protected void onMethodExit() {
              Label tryEnd = new Label();
              // The handler starts at this end label. A catch-all entry (null type) covers
              // everything from tryStart to here, so the code that follows runs with the thrown
              // Throwable on the stack.
              mv.visitLabel(tryEnd);

              mv.visitTryCatchBlock(tryStart, tryEnd, tryEnd, null);

              // call ExceptionHelper#registerException for Runnable#run instrumentation
              if ("run".equals(name)) {
                // The Throwable is duplicated so registerException can consume one copy and ATHROW
                // can rethrow the other.
                mv.visitInsn(DUP);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, EXCEPTION_HELPER_NAME, "registerException", "(Ljava/lang/Throwable;)V", false);
              }

              stopAsync();

              // Rethrow Throwable on exit (done always).
              mv.visitInsn(ATHROW);
            }

            @Override
            protected void onInstruction(int i) {
              // ATHROW is skipped because a throw inside the guarded range goes to the catch-all
              // handler, which already calls stopAsync; stopping here as well would run it twice.
              if (i == Opcodes.ATHROW) {
                return;
              }

              stopAsync();
            }

            private void stopAsync() {
              mv.visitVarInsn(ALOAD, contextLocal);
              mv.visitMethodInsn(Opcodes.INVOKESTATIC, ASYNC_SINKS_NAME, "stopAsync", "(L" + ASYNC_CONTEXT_NAME + ";)V", false);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
              // The entry code holds at most five stack values: the context, the new
              // RootMethodInfo, its duplicate and the two string constants.
              super.visitMaxs(maxStack + 5, maxLocals + 2);
            }
          };

        }

        @Override
        public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
          // remember whether the class already declares the context field
          if (name.equals("__xr__ctxRef")) {
            // Recording an existing field stops visitEnd from declaring a second field with the
            // same name, for example when a class passes through this transformer again.
            hasCtxRef = true;
          }
          return cv.visitField(access, name, desc, signature, value);
        }

        @Override
        public void visitEnd() {
          // add the ctx field if not exists
          if (!hasCtxRef) {
            // The field is private and transient, so it stays out of Java serialization.
            FieldVisitor fv = cv.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_TRANSIENT, "__xr__ctxRef", "Ljava/lang/ref/WeakReference;", null, null);
            if (fv != null) {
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
    // Includes the delegate signature, so instances with different targets can be told apart.
    return getClass().getName() + "@" + transformer.delegate;
  }
}
