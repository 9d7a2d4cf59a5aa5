/*
 * Rewrites serialize in an HttpCore 4 class so the stream returned by each doSerialize call is
 * replaced by OutputStreamWrapper.wrapHttpCore4 of that stream, the method's message variable and
 * the class loader of HttpRequestExecutor.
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

public class HttpCore4SerializerInstrumentor extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // getDeclaredMethod looks only at methods declared in this class, so an inherited serialize
    // makes it throw NotFoundException and process stops.
    final CtMethod method = cc.getDeclaredMethod("serialize");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        if (mc.getMethodName().equals("doSerialize")) {
          // Wraps the output stream returned by doSerialize.
          mc.replace("{"
              + "  $_ = " + OutputStreamWrapper.class.getName() + ".wrapHttpCore4($proceed($$), message, org.apache.http.protocol.HttpRequestExecutor.class.getClassLoader());"
              + "}");
        }
      }
    });
  }

}
