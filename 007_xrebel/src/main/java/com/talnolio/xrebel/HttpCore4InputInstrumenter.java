/*
 * Inside prepareInput, each createInputStream result is passed through
 * InputStreamWrapper.wrapHttpCore4 together with message, so the body is read through the returned
 * stream.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;

public class HttpCore4InputInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("prepareInput").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("createInputStream")) {
          // The name message is resolved by the compiler in the instrumented class. If it names
          // nothing visible there, replace throws CannotCompileException.
          m.replace("{"
                  + "  $_ = " + InputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), message);"
                  + "}");
        }
      }
    });
  }

}
