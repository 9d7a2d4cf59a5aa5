/*
 * Rewrites sendData of a static-resource class so that each sendContent call inside it first sets
 * the response's content length from the content_length local. Only the five-parameter sendData
 * overload listed below is touched.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

/**
 * Jetty static file handler instrumentation. Sets the {@code Content-Length} of the response before
 * {@code sendData} sends the content.
 */
public class JettySendDataMethodCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // If the class has no sendData with these five parameter types, the NotFoundException is
    // swallowed and the class stays unchanged.
    try {
      CtMethod sendData = ctClass.getDeclaredMethod("sendData", classPool.get(new String[] {
          "javax.servlet.http.HttpServletRequest", // request
          "javax.servlet.http.HttpServletResponse", // response
          "boolean", // include
          "org.eclipse.jetty.http.HttpContent", // content
          "java.util.Enumeration" // reqRanges
        }));
      sendData.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("sendContent".equals(m.getMethodName())) {
            StringBuilder code = new StringBuilder("{");
            // response and content_length are resolved by name within sendData when the
            // replacement compiles. $proceed($$) then makes the original sendContent call with its
            // own arguments.
            code.append("  response.setContentLengthLong(content_length);");
            code.append("  $proceed($$);");
            code.append("}");
            m.replace(code.toString());
          }
        }
      });
    }
    catch(NotFoundException e) {
    }
  }
}
