/*
 * Forwards a class unchanged except for local variable table entries whose end label has no
 * resolved offset; each dropped entry is logged at trace level. visit records the class name.
 * visitMethod records the method name and descriptor in a field shared with the inner visitor
 * before wrapping, so log lines name the method currently being visited.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Label;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;

/**
 * Drops local variable entries whose end label has not been resolved.
 */
public class LocalVariableFilterVisitor extends ClassVisitor implements Opcodes {

  private final Logger log;
  private String className;
  private String methodSignature;

  public LocalVariableFilterVisitor(Logger log, ClassVisitor cv) {
    super(589824, cv);
    this.log = log;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
    className = name;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
    // When the downstream visitor skips the method, no wrapper is created and the method is
    // dropped.
    if (visitor == null)
      return null;
    // Overwritten for each method; correct only because ASM visits methods one after another.
    methodSignature = name + desc;
    return new InvalidLocalVariableMethodVisitor(visitor);
  }

  private class InvalidLocalVariableMethodVisitor extends MethodVisitor implements Opcodes {

    InvalidLocalVariableMethodVisitor(MethodVisitor mv) {
      super(589824, mv);
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
      try {
        // ASM's Label.getOffset throws IllegalStateException when the label's position is not yet
        // resolved.
        end.getOffset();
      } catch (IllegalStateException e) {
        log.trace("Invalid local variable entry: {}.{}: {}: {}", className, methodSignature, name, e);
        // The entry is not forwarded, so it never reaches the rest of the visitor chain.
        return;
      }
      super.visitLocalVariable(name, desc, signature, start, end, index);
    }
  }
}
