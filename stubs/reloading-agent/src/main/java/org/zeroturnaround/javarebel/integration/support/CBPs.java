/*
 * Stand-in for the SDK of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 * Written against javassist; the build relocates it to org.zeroturnaround.bundled.javassist.
 */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/** Short forms of the usual javassist edits of a bytecode processor. */
public final class CBPs {

  private CBPs() {
  }

  public static Processing process(ClassPool cp, CtClass ctClass) {
    return new Processing(cp, ctClass);
  }

  /** Replaces every call of the named method with the given javassist statement. */
  public static ExprEditor replaceMethodCall(final String methodName, final String replacement) {
    return new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals(methodName)) {
          m.replace(replacement);
        }
      }
    };
  }

  /** Edits of one class; after a skip step that does not hold, the later steps do nothing. */
  public static final class Processing {
    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skipped;

    Processing(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Processing skipIfNoField(String name) {
      try {
        ctClass.getDeclaredField(name);
      }
      catch (NotFoundException e) {
        skipped = true;
      }
      return this;
    }

    public Processing skipIfNoMethod(String name) {
      if (!skipped) {
        boolean found = false;
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          found |= m.getName().equals(name);
        }
        skipped = !found;
      }
      return this;
    }

    public Processing importPackage(String packageName) {
      if (!skipped) {
        cp.importPackage(packageName);
      }
      return this;
    }

    public Processing addInterface(Class<?> iface) throws NotFoundException {
      if (!skipped) {
        ctClass.addInterface(cp.get(iface.getName()));
      }
      return this;
    }

    /** Code run at the end of each constructor that calls super(...), not this(...). */
    public Processing insertAfterLeafCtors(String src) throws CannotCompileException {
      if (!skipped) {
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
          if (c.callsSuper()) {
            c.insertAfter(src);
          }
        }
      }
      return this;
    }

    public Processing addMethod(String src) throws CannotCompileException {
      if (!skipped) {
        ctClass.addMethod(CtNewMethod.make(src, ctClass));
      }
      return this;
    }

    /** Runs the editor over every declared method of that name. */
    public Processing instrument(String methodName, ExprEditor editor) throws CannotCompileException {
      if (!skipped) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (m.getName().equals(methodName)) {
            m.instrument(editor);
          }
        }
      }
      return this;
    }
  }
}
