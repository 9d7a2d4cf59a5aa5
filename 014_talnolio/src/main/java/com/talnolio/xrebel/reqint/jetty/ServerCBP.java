/*
 * Reports requests passing through Jetty's Server to the request integration under one fixed
 * context. A PseudoServletContext field, constructed with "/" for both arguments, is passed as the
 * context for every event. Inside Server.handle, each call to a method named handle is replaced
 * with code that first offers the request to fireRawRequest and marks it handled if that returns
 * true. Otherwise the original call is bracketed with fireBeforeRequest and fireRequestFinally.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;

public class ServerCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool classPool, final ClassLoader loader, final CtClass cc) throws CannotCompileException, NotFoundException {
        // These imports let the injected source use short names such as RequestIntegration and
        // RequestIntegrationFactory.
        classPool.importPackage("java.net");
        classPool.importPackage("java.util");
        classPool.importPackage("com.talnolio.xrebel.sdk.request");
        classPool.importPackage("com.talnolio.xrebel.sdk.servlet");
        classPool.importPackage("com.talnolio.xrebel.sdk.http");

        cc.addField(CtField.make(PseudoServletContext.class.getName() + " __xr__context = new " +
            PseudoServletContext.class.getName() + "(\"/\", \"/\");", cc));

        // The no-argument lookup returns one handle method, and a Server without one makes process
        // throw.
        final CtMethod handleMethod = cc.getDeclaredMethod("handle");
        handleMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("handle".equals(m.getMethodName())) {
                    // There is no dispatcher-type filter here. fireRequestFinally sits in a
                    // finally block, so it fires even when the nested handle throws, but it is not
                    // called when the raw request was accepted.
                    final String body =
                            "{" +
                                    "  RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();" +
                                    "  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);" +
                                    "  if (__xr__raw) {" +
                                    "    $2.setHandled(true);" +
                                    "  } else {" +
                                    "    try {" +
                                    "      __xr__ri.fireBeforeRequest(__xr__context, $3, " +
                                    RootMethodDescriber.describeMethod(cc, handleMethod) + ");" +
                                    "      $proceed($$);" +
                                    "    } finally {" +
                                    "    __xr__ri.fireRequestFinally(__xr__context);" +
                                    "    }" +
                                    "  }" +
                                    "}";
                    m.replace(body);
                }
            }
        });
    }
}
