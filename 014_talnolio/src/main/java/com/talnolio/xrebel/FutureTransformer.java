/*
 * Rewrites class bytecode so that futures report to the async SDK. Each non-static, non-synthetic,
 * non-bridge method named get calls AsyncSinks.createJoinPoint(this) before its own code. Each
 * such run method calls FuturesRegistry.set(this) on entry and FuturesRegistry.remove() on every
 * normal return and on any exception leaving the body. The agent's transform call goes through
 * process, which asks the factory for a FutureClassVisitor per class. That visitor rejects
 * blacklisted classes and interfaces by throwing DoNotTransform, and wraps the method visitors of
 * the rest.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.async.sdk.FuturesRegistry;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.util.cbp.asm.AbstractMethodBoundariesAwareVisitor;
import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * Transforms get() methods to call
 * <pre>
 *   AsyncSinks.createJoinPoint(this);
 * </pre>
 * on entry, and run() methods to register the future in FuturesRegistry while they run.
 */
public class FutureTransformer extends AsmClassBytecodeProcessor<AsmClassBytecodeProcessor.ClassVisitorFactory> implements com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes,
                                                                                                      ClassFileTransformer {

  /**
   * Slash-separated internal names, the form visitMethodInsn needs for the owner of the injected
   * static calls.
   */
  private static final String asyncSinksName = Type.getInternalName(AsyncSinks.class);
  private static final String futuresRegistryName = Type.getInternalName(FuturesRegistry.class);

  public FutureTransformer() {
    super(new ClassVisitorFactory() {
      public ClassVisitor make(ClassVisitor cv, final String internalName) {
        // A new visitor is built for each processed class and chained in front of the downstream
        // visitor cv.
        return new FutureClassVisitor(589824, cv);
      }
    });
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    // Only the loader, name and bytes are passed on; the redefined class and protection domain are
    // not consulted.
    return process(loader, className, classfileBuffer);
  }

  private static class FutureClassVisitor extends ClassVisitor {

    FutureClassVisitor(int api, ClassVisitor next) {
      super(api, next);

    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      if (ClassNameFilter.ztInternalBlacklist.matches(name)) {
        // The prefix test also lets nested classes such as CompletableFuture$... through; a null
        // name the blacklist matches is skipped.
        if (name == null || !name.startsWith("java/util/concurrent/CompletableFuture")) { // CompletableFuture classes are still instrumented
        throw new DoNotTransform("Skipping blacklisted class " + name);
        }
      }
      // Thrown before super.visit, so nothing for the class is forwarded downstream.
      if ((access & ACC_INTERFACE) == ACC_INTERFACE) {
        // we don't want to instrument interfaces
        throw new DoNotTransform("Skipping interface " + name);
      }
      super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      // The downstream visitor is created first; a null result means it drops the method, so there
      // is nothing to wrap.
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      if (mv != null) {
        mv = instrumentMethod(access, name, desc, mv);
      }
      return mv;
    }

    private MethodVisitor instrumentMethod(int access, String name, String desc, MethodVisitor mv) {
      // ignore synthetic, bridge and static methods
      if ((access & ACC_SYNTHETIC) == ACC_SYNTHETIC) {
        return mv;
      }
      if ((access & ACC_BRIDGE) == ACC_BRIDGE) {
        return mv;
      }
      if ((access & ACC_STATIC) == ACC_STATIC) {
        return mv;
      }

      // instrument get and run
      if ("get".equals(name)) {
        // Matches by name only, so get() and get(long, TimeUnit) are both wrapped; a name can
        // trigger at most one of the two branches.
        mv = getVisitor(access, desc, mv);
      }
      if ("run".equals(name)) {
        mv = runVisitor(access, desc, mv);
      }

      return mv;
    }

    // run(): the future is registered for the duration of the call
    private AbstractMethodBoundariesAwareVisitor runVisitor(int access, String name, MethodVisitor mv) {
      // Entry code runs set then ensureTraceTree, and only after that marks startLabel, so a
      // failure inside those two calls is outside the protected range and never triggers remove.
      return new AbstractMethodBoundariesAwareVisitor(mv, access, name) {
        Label startLabel = new Label();

        protected void onMethodEnter() {
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, futuresRegistryName, "set", "(Ljava/util/concurrent/Future;)V", false);

          mv.visitMethodInsn(INVOKESTATIC, asyncSinksName, "ensureTraceTree", "()V", false);

          mv.visitLabel(startLabel);            
        }

        protected void onMethodEnd() {
          {
            Label L1 = new Label();
            mv.visitLabel(L1);
            // A catch-all handler (null type) covering startLabel to the end of the body; remove
            // takes and leaves nothing on the stack, so ATHROW rethrows the caught exception
            // unchanged.
            mv.visitTryCatchBlock(startLabel, L1, L1, null);
            removeFuture();
            mv.visitInsn(ATHROW);
          }
        }

        protected void onMethodExit(int opcode) {
          // Explicit throws are left to the catch-all handler, which already calls remove; adding
          // it here too would remove twice.
          if (opcode != ATHROW) {
            removeFuture();
          }
        }

        private void removeFuture() {
          mv.visitMethodInsn(INVOKESTATIC, futuresRegistryName, "remove", "()V", false);
        }

        public void visitMaxs(int maxStack, int maxLocals) {
          // Leaves room for the injected calls; for example a body declaring maxStack 2 and
          // maxLocals 1 is written with 7 and 3.
          super.visitMaxs(maxStack + 5, maxLocals + 2);
        }
      };
    }

    // get(): creates a join point on entry
    private AbstractMethodBoundariesAwareVisitor getVisitor(int access, String name, MethodVisitor mv) {
      return new AbstractMethodBoundariesAwareVisitor(mv, access, name) {

        protected void onMethodEnter() {
          // Pushes this as the Object argument before the original body; no exit code is added for
          // get.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, asyncSinksName, "createJoinPoint", "(Ljava/lang/Object;)V", false);
        }
      };
    }
    
  }

    

}
