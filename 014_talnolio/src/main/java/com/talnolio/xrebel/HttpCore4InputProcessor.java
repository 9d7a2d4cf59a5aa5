/*
 * Changes prepareInput so that each stream returned by a createInputStream call is wrapped by
 * InputStreamWrapper.wrapHttpCore4, together with the message in that method's scope. Callers then
 * read through the wrapper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;

public class HttpCore4InputProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("prepareInput");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        if (call.getMethodName().equals("createInputStream")) {
          // message must resolve inside prepareInput when the replacement source is compiled.
          call.replace("{"
            + " " +
            " $_ = " + InputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), message);"
            + "}");
        }
      }
    });
  }

}
