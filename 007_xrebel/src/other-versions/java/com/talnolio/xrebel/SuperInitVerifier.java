/*
 * Probes the running JVM's bytecode verifier with two generated ArrayList subclasses. Their
 * constructors call the superclass constructor inside a branch and inside a catch-all block.
 * isVerifierBroken defines and instantiates each probe; any Throwable sets the cached answer to
 * true, and success for both sets it to false. The answer is computed once and kept in a static
 * field.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

/**
 * Checks whether the bytecode verifier rejects a super {@code <init>} call inside a branch
 * or a try-catch block, in which case constructors are not instrumented.
 */
public class SuperInitVerifier {
  private static Logger LOG = LoggerFactory.getLogger("XRebel");

  static class ProbeClassLoader extends ClassLoader {

    /**
     * Exposes the protected defineClass for raw bytes. A bad probe may fail here or later, when it
     * is instantiated.
     */
    Class<?> defineFromBytes(String className, byte[] classBytes) throws ClassFormatError {
      return defineClass(className, classBytes, 0, classBytes.length);
    }

  }

  private static Boolean verifierBroken = null;
  private static final Object[] NO_ARGS = new Object[0];

  /**
   * @return true if the verifier rejects one of the probe classes
   */
  public static boolean isVerifierBroken() {
    if (verifierBroken == null) {
      if (!nioAvailable()) { // pre-1.7
        verifierBroken = Boolean.FALSE;
        return false;
      }
      try {
        String className = "com/talnolio/xrebel/verify/SuperInitInBranch";

        LOG.trace("Checking super <init> in branch");
        // Each probe gets a fresh loader because both use the same class name, and one loader
        // cannot define a name twice.
        ProbeClassLoader loader = new ProbeClassLoader();
        Class<?> probe = loader.defineFromBytes(className.replace('/', '.'), buildBranchClass(className));
        probe.newInstance();

        LOG.trace("Checking super <init> in try-catch");
        loader = new ProbeClassLoader();
        probe = loader.defineFromBytes(className.replace('/', '.'), buildTryCatchClass(className));
        probe.newInstance();

        verifierBroken = Boolean.FALSE;
      } catch (Throwable t) {
        LOG.trace("super <init> verifier broken, skipping constructors instrumentation: " + t);

        verifierBroken = Boolean.TRUE;
      }
    }
    return verifierBroken;
  }

  private static byte[] buildBranchClass(String className) {
    // ClassWriter(0) computes neither frames nor maximum sizes, so the frames and visitMaxs values
    // below are written by hand.
    ClassWriter cw = new ClassWriter(0);

    cw.visit(Opcodes.V1_7,
             Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
             className,
             null,
             "java/util/ArrayList",
             null);
    Label l1 = new Label();
    Label l2 = new Label();
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC,
                                      "<init>",
                                      "()V",
                                      null,
                                      null);
    mv.visitCode();
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.UNINITIALIZED_THIS}, 0, NO_ARGS);

    // The branch depends on (int) currentTimeMillis() + 1. If that is zero, control jumps to l1,
    // which calls ArrayList(int) with 15; otherwise ArrayList() is called here. Both arms meet at
    // l2 with this initialized.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System",
                       "currentTimeMillis", "()J", false);
    mv.visitInsn(Opcodes.L2I);
    mv.visitInsn(Opcodes.ICONST_1);
    mv.visitInsn(Opcodes.IADD);
    mv.visitJumpInsn(Opcodes.IFEQ, l1);

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList",
                       "<init>", "()V", false);

    // After the super call, local 0 has the probe's own type, the state both arms must agree on at
    // l2.
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{className}, 0, NO_ARGS);
    mv.visitLabel(l2);

    // use the initialized instance after the super constructor call
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/ArrayList", "add", "(Ljava/lang/Object;)Z", false);
    mv.visitInsn(Opcodes.POP);

    mv.visitInsn(Opcodes.RETURN);

    // The l1 arm is reached only by the jump, so its frame again holds an uninitialized this.
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.UNINITIALIZED_THIS}, 0, NO_ARGS);
    mv.visitLabel(l1);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitIntInsn(Opcodes.BIPUSH, 15);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList",
                       "<init>", "(I)V", false);
    mv.visitJumpInsn(Opcodes.GOTO, l2);
    mv.visitMaxs(3, 1);
    mv.visitEnd();

    cw.visitEnd();

    return cw.toByteArray();
  }

  private static byte[] buildTryCatchClass(String className) {
    ClassWriter cw = new ClassWriter(0);

    cw.visit(Opcodes.V1_7,
             Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
             className,
             null,
             "java/util/ArrayList",
             null);

    Label l1 =  new Label();
    Label l2 = new Label();
    Label l3 = new Label();
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC,
                                      "<init>",
                                      "()V",
                                      null,
                                      null);
    mv.visitCode();
    // The catch-all range covers only the super constructor call, from l1 to l2, like the handler
    // MethodTracingAdapter wraps around method bodies.
    mv.visitTryCatchBlock(l1, l2, l3, null);

    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.UNINITIALIZED_THIS}, 0, NO_ARGS);
    mv.visitLabel(l1);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V", false);
    mv.visitLabel(l2);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitLabel(l3);

    // Local 0 is TOP, since this may or may not be initialized when an exception arrives. The
    // stack holds the throwable, which is rethrown.
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[]{Opcodes.TOP}, 1, new Object[]{Type.getInternalName(Throwable.class)});
    mv.visitInsn(Opcodes.ATHROW);
    mv.visitMaxs(3, 1);
    mv.visitEnd();

    cw.visitEnd();

    return cw.toByteArray();
  }

  private static boolean nioAvailable() {
    try {
      // A null loader means the bootstrap loader, so only a JDK-provided Path class counts.
      Class.forName("java.nio.file.Path", false, null);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

}
