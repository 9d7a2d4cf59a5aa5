/*
 * Rewrites doDeserialize in an HttpCore 4 class so the stream given to each setContent call is
 * first wrapped, with the method's message variable, by InputStreamWrapper.wrapHttpCore4. The
 * response body is then read through the wrapper.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;

public class HttpCore4ResponseEntityInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("doDeserialize");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if (mc.getMethodName().equals("setContent")) {
          // $proceed gets the wrapped stream as its only argument, so this edit fits only a
          // one-argument setContent.
          mc.replace("{"
              + "  $_ = $proceed(" + InputStreamWrapper.class.getName() + ".wrapHttpCore4($1, message));"
              + "}");
        }
      }
    });
  }

}
