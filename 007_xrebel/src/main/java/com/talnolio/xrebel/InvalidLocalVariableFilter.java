/*
 * Wraps each method visitor in a class visitor chain so that LocalVariableTable entries whose end
 * label has no resolved offset are logged at trace level and discarded rather than passed on. The
 * class name from visit and the name-plus-descriptor of the method most recently started are kept
 * in fields only to label those log lines.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;

/**
 * Drops local variable entries whose end label has no resolved offset.
 */
public class InvalidLocalVariableFilter extends ClassVisitor implements Opcodes {
  private final Logger logger;
  private String className;
  private String methodKey;

  public InvalidLocalVariableFilter(Logger logger, ClassVisitor cv) {
    super(Opcodes.ASM5, cv);
    this.logger = logger;
  }

  @Override
  public void visit(int version, int access, String name, String signature,
                    String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    this.className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // A delegate that skips the method returns null, and no wrapper is created for it.
    if (mv == null) {
      return null;
    }

    // Overwritten for each method; the inner visitor reads it through the enclosing instance, so
    // it names the current method as long as methods are visited one after another.
    methodKey = name + desc;
    return new LocalVariableFilterMethodVisitor(mv);
  }

  private class LocalVariableFilterMethodVisitor extends MethodVisitor implements Opcodes {
    LocalVariableFilterMethodVisitor(MethodVisitor mv) {
      super(Opcodes.ASM5, mv);
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
      try {
        // The following line throws IllegalStateException if offset for the Label is not set.
        end.getOffset();
      } catch (IllegalStateException e) {
        logger.trace("Invalid local variable entry: {}.{}: {}: {}", className, methodKey, name, e);
        return;
      }
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }

}
