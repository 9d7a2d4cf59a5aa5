/*
 * Instruments a request handler class when it is loaded so that each request passing through it is
 * reported to the request integration around the handler's own logic. process adds a context
 * field, __xr__context, built with "/" for both constructor arguments. It then rewrites whichever
 * of doHandle and handle the class declares itself, and skips a name it lacks. Each rewrite
 * replaces the method body with a wrapper that first offers the request raw. Otherwise the wrapper
 * fires the before and finally events around a call to a copy of the original code.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;

public class HandlerCBP extends AbstractBytecodeTransformer {

    @Override
    public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Add xrebel context field
        String className = PseudoServletContext.class.getName();
        // The field is added before either method is rewritten because the generated bodies refer
        // to __xr__context by name and would not compile without it.
        ctClass.addField(CtField.make(className + " __xr__context = new " + className + "(\"/\", \"/\");", ctClass));
        try {
            CtMethod doHandleMethod = ctClass.getDeclaredMethod("doHandle");
            rewriteHandlerMethod(doHandleMethod);
        } catch (NotFoundException e) {
            // ignore
        }

        try {
            CtMethod handleMethod = ctClass.getDeclaredMethod("handle");
            rewriteHandlerMethod(handleMethod);
        } catch (NotFoundException e) {
            // ignore
        }
    }

    /**
     * Rewrite the handler method to use xrebel context.
     */
    private void rewriteHandlerMethod(CtMethod method) throws CannotCompileException {
        // The copy is taken before setBody runs, so the wrapper can still reach the original logic
        // under the copy's name.
        CtMethod newMethod = JavassistNames.copyMethod(method);

        StringBuilder body = new StringBuilder();

        // start of method body
        body.append("{  ");

        // firing start of request
        body.append(RequestIntegration.class.getName()).append(" __xr__ri = ").append(RequestIntegrationFactory.class.getName()).append(".getInstance();");
        // $2, $3 and $4 are the method's second, third and fourth parameters, so the rewrite needs
        // at least four parameters, and the second must offer setHandled. When fireRawRequest
        // returns true, the request is marked handled and the original code never runs.
        body.append("  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);");
        body.append("  if (__xr__raw) {");
        body.append("    $2.setHandled(true);");
        body.append("  } else {");
        body.append("    try {");
        body.append("      __xr__ri.fireBeforeRequest(__xr__context, $3, ").append(RootMethodDescriber.describeMethod(method)).append(");");

        // execute original method
        body.append("      ").append(newMethod.getName()).append("($$);");

        // firing end of request
        body.append("    } finally {");
        // This sits in a finally block, so the end event fires even when the before event or the
        // original code throws.
        body.append("      __xr__ri.fireRequestFinally(__xr__context);");
        body.append("    }");
        body.append("  }");

        // end of method body
        body.append("}");

        method.setBody(body.toString());
    }
}
