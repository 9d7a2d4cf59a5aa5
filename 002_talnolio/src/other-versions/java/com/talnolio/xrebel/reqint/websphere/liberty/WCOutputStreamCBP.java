/*
 * Javassist processor that lets an output stream class have its written bytes substituted. It adds
 * an injection-manager field and a setter, declares RebelOutputStream, and rewrites the
 * three-argument byte writes in print and write methods so they pass through the manager first.
 * The manager stays null until __xr__setInjectionManager is called, and while it is null the
 * writes run unchanged.
 */
package com.talnolio.xrebel.reqint.websphere.liberty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

public final class WCOutputStreamCBP extends AbstractBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, final CtClass ct) throws CannotCompileException, NotFoundException {
    // Lets the injected source refer to InjectionManager and other sdk.http types by their simple
    // names.
    classPool.importPackage("com.talnolio.xrebel.sdk.http");
    classPool.importPackage("java.lang.reflect");

    try {
      ct.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", ct));
    }
    catch (DuplicateMemberException e) {
      // An existing field means the class was already processed, so returning here keeps the
      // interface and hooks from being added twice.
      return;
    }
    
    ct.addInterface(classPool.get(RebelOutputStream.class.getName()));

    addInjectionHooks(ct);
  }

  private void addInjectionHooks(final CtClass ct) throws CannotCompileException, NotFoundException {
    //Interface methods:
    ct.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        "  __xr__injectionManager = injection;" +
        "}", ct));

    // Only print* methods and write are rewritten, and only the three-argument write calls inside
    // them are changed.
    for (CtMethod m : ct.getDeclaredMethods()) {
      String mName = m.getName();
      if (mName.startsWith("print") || mName.equals("write")) {
        m.instrument(new ExprEditor() {
          public void edit(MethodCall mCall) throws CannotCompileException {
            String mCallName = mCall.getMethodName();
            if ("write".equals(mCallName) && mCall.getSignature().startsWith("([BII)")) {
              // A non-null result from the manager replaces the buffer, offset and length. For
              // example, write(buf, 10, 5) with a 20-byte result becomes write(b, 0, 20), while a
              // null result leaves the original arguments.
              mCall.replace("{" +
                  "  if (__xr__injectionManager != null) {" +
                  "    byte[] b = __xr__injectionManager.write($$);" +
                  "    if (b != null) {" +
                  "      $1 = b;" +
                  "      $2 = 0;" +
                  "      $3 = b.length;" +
                  "    }" +
                  "  }" +
                  "  $_ = $proceed($$);" +
                  "}");
            }
          }
        });
      }
    }
  }

}
