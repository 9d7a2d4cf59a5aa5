/*
 * Wraps every call named handle inside the Server class's handle method with request-integration
 * events. Those events use a per-instance PseudoServletContext whose two paths are both "/". When
 * fireRawRequest returns true, the nested call is skipped and the second argument is marked
 * handled. Otherwise the before event fires, the call proceeds, and the finally event fires in a
 * finally block.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.MethodRefs;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.PseudoServletContext;

public class ServerCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {

    pool.importPackage("java.net");
    pool.importPackage("java.util");
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("com.talnolio.xrebel.sdk.http");

    // Gives each Server instance its own context object, created at construction with "/" for both
    // paths.
    cc.addField(CtField.make(PseudoServletContext.class.getName() + " __xr__context = new " + PseudoServletContext.class.getName() + "(\"/\", \"/\");", cc));

    final CtMethod handleMethod = cc.getDeclaredMethod("handle");

    handleMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The match is by name only, so every nested call named handle is replaced. $2, $3 and $4
        // are the call's second, third and fourth arguments: the object marked handled, the
        // request and the response.
        if ("handle".equals(m.getMethodName())) {
          m.replace(
              "{"
                + "  RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();"
                + "  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);"
                + "  if (__xr__raw) {"
                + "    $2.setHandled(true);"
                + "  } else {"
                + "    try {"
                + "      __xr__ri.fireBeforeRequest(__xr__context, $3, " + MethodRefs.classMethodRef(cc, handleMethod) + ");"
                + "      $proceed($$);"
                + "    } finally {"
                + "    __xr__ri.fireRequestFinally(__xr__context);"
                + "    }"
                + "  }"
                + "}");
        }
      }
    });
  }
}
