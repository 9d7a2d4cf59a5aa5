/*
 * Instruments Jetty's Server so that nested handle calls inside its handle method fire
 * request-integration events against a pseudo servlet context rooted at "/". Each such call is
 * replaced by code that first fires the raw-request event. If that event claims the request, the
 * code marks the request handled and skips the call. Otherwise it fires before-request, proceeds
 * with the original call and fires the finally event whether the call returns or throws.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.RootMethodDescriber;

public class ServerCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    classPool.importPackage("java.net");
    classPool.importPackage("java.util");
    classPool.importPackage("com.talnolio.xrebel.sdk.request");
    classPool.importPackage("com.talnolio.xrebel.sdk.servlet");
    classPool.importPackage("com.talnolio.xrebel.sdk.http");

    // Each Server instance gets one PseudoServletContext, created during field initialisation with
    // both constructor arguments "/". Requests that server handles report against it.
    ctClass.addField(CtField.make(PseudoServletContext.class.getName() +
        " __xr__context = new " + PseudoServletContext.class.getName() +
        "(\"/\", \"/\");", ctClass));
    // The lookup finds one method named handle. Inside it, every call whose method name is handle
    // is replaced, whatever its owner or overload.
    final CtMethod handleMethod = ctClass.getDeclaredMethod("handle");
    handleMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("handle".equals(m.getMethodName())) {
          StringBuilder code = new StringBuilder("{");
          code.append("  RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();");
          // $2, $3 and $4 are arguments of the replaced call, not of the enclosing method. $3 and
          // $4 are reported as request and response, and $2 receives setHandled.
          code.append("  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);");
          code.append("  if (__xr__raw) {");
          code.append("    $2.setHandled(true);");
          code.append("  } else {");
          code.append("    try {");
          code.append("      __xr__ri.fireBeforeRequest(__xr__context, $3, " + RootMethodDescriber.describeMethod(ctClass, handleMethod) + ");");
          code.append("      $proceed($$);");
          code.append("    } finally {");
          code.append("    __xr__ri.fireRequestFinally(__xr__context);");
          code.append("    }");
          code.append("  }");
          code.append("}");
          m.replace(code.toString());
        }
      }
    });
  }
}
