/*
 * Rewrites sendRequestEntity in an HttpCore 4 class so the stream returned by each prepareOutput
 * call is replaced by a wrapper built from that stream, the method's request variable and the
 * class loader of HttpRequestExecutor. The entity body is then written through the wrapper, and
 * other calls in the method stay as they are.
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
import com.talnolio.xrebel.sdk.io.http.OutputStreamWrapper;

public class HttpCore4RequestEntityInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod("sendRequestEntity");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // The match uses the method name alone, ignoring target class and argument types.
        if (mc.getMethodName().equals("prepareOutput")) {
          // Wraps the output stream returned by prepareOutput.
          mc.replace("{"
              + "  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), request, org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
              + "}");
        }
      }
    });
  }

}
