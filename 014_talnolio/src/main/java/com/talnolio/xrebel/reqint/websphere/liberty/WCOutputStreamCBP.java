/*
 * Rewrites a loaded output stream class with Javassist so that its byte writes can first be handed
 * to an injection manager. process adds a manager field, the RebelOutputStream interface and a
 * setter, then instrumentClass rewrites write calls inside the class's own methods. The field
 * starts null, so every rewritten call behaves as before until the setter runs.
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

public final class WCOutputStreamCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // Importing these packages lets the unqualified names in the source strings below, such as
    // InjectionManager, resolve when Javassist compiles them.
    cp.importPackage("com.talnolio.xrebel.sdk.http");
    cp.importPackage("java.lang.reflect");

    try {
      cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));
    }
    catch (DuplicateMemberException e) {
      // If the field already exists, the class has been handled before; returning here keeps the
      // interface and methods from being added a second time.
      return;
    }

    cc.addInterface(cp.get(RebelOutputStream.class.getName()));
    instrumentClass(cc);
  }


  private void instrumentClass(CtClass cc) throws CannotCompileException, NotFoundException {
    String requestStreamGetterMethod = "public void __xr__setInjectionManager(InjectionManager injection) {"
                                        + " __xr__injectionManager = injection;" +
                                       "}";
    cc.addMethod(CtMethod.make(requestStreamGetterMethod, cc));

    // Only methods declared on this class are edited, and only three-argument write calls inside
    // methods named print* or exactly write.
    for (CtMethod method : cc.getDeclaredMethods()) {
      String methodName = method.getName();
      if (methodName.startsWith("print") || methodName.equals("write")) {
        method.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            // The descriptor prefix matches any write that takes a byte array and two ints,
            // whatever it returns; other overloads such as write(int) are left untouched.
            if ("write".equals(m.getMethodName()) && m.getSignature().startsWith("([BII)")) {
              // The replacement is for the three-argument write(bytes, offset, length); when the
              // manager returns bytes, they are written whole from offset 0 with their own length,
              // otherwise the original arguments pass through unchanged.
              m.replace("{ " +
                        " if (__xr__injectionManager != null) {" +
                        " byte[] b = __xr__injectionManager.write($$);" +
                        " if (b != null) {" +
                        " $1 = b; $2 = 0; $3 = b.length;" +
                        "}" +
                        "}" +
                        " $_ = $proceed($$); }"
              );
            }
          }
        });
      }
    }
  }
}
