/*
 * Stops transformation of any class that the shared CollectionSupertypes checker reports. visit
 * hands the class name, superclass and interfaces to the checker and throws DoNotTransform when
 * the result's left flag is true, so visitors further down never see that class.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;

import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.util.tuple.Triple;

public class CollectionClassGuard extends ClassVisitor {
  /**
   * One checker instance is shared by every guard through this static field.
   */
  private static final ClassHierarchyBuilder classChecker = new CollectionSupertypes();

  public CollectionClassGuard(ClassVisitor cv) {
    super(Opcodes.ASM5, cv);
  }

  @Override
  public void visit(
    int version, int access, String name, String signature, String superName,
    String[] interfaces
  ) {
    Triple<Boolean, String, String> result = classChecker.checkAndUpdateAndReport(name, superName, interfaces);
    if (result.left) {
      throw new DoNotTransform(
        String.format("class '%s' %s '%s'", name, result.middle, result.right)
      );
    }

    // Reached only when the checker did not report the class.
    super.visit(version, access, name, signature, superName, interfaces);
  }

}
