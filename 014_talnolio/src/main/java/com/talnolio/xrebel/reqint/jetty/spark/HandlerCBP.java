/*
 * Wraps a handler's doHandle and handle methods, whichever the class declares, with request
 * integration events. A per-instance PseudoServletContext field set to root paths serves as the
 * context for every event. Each wrapped method first asks fireRawRequest whether the request is
 * handled elsewhere; if so, it marks the second argument handled and skips the original. Otherwise
 * it fires fireBeforeRequest, runs a copy of the original body and fires fireRequestFinally in a
 * finally block.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.JavassistNames;

public class HandlerCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws CannotCompileException, NotFoundException {
        String className = PseudoServletContext.class.getName();
        // The field is added with an initializer, so each handler instance gets its own context
        // built with "/" for both arguments; the generated bodies refer to it by the name
        // __xr__context.
        ctc.addField(CtField.make(className + " __xr__context = new " + className + "(\"/\", \"/\");", ctc));
        // A missing method throws NotFoundException, which is swallowed so the other method can
        // still be instrumented; a class with neither method gets only the field.
        try {
            CtMethod method = ctc.getDeclaredMethod("doHandle");
            instrumentMethod(method);
        } catch (NotFoundException e) {
        }
        try {
            CtMethod method = ctc.getDeclaredMethod("handle");
            instrumentMethod(method);
        } catch (NotFoundException e) {
        }
    }

    private void instrumentMethod(CtMethod method) throws CannotCompileException {
        // The copy holds the original body and is what the new body delegates to, so it must be
        // taken before setBody replaces it.
        CtMethod m = JavassistNames.copyMethod(method);
        // $2, $3 and $4 are the second to fourth parameters: $3 and $4 go to fireRawRequest and $3
        // to fireBeforeRequest. Because fireBeforeRequest sits inside the try, fireRequestFinally
        // still runs if it throws.
        String body = "{"
                + "  " + RequestIntegration.class.getName() + " __xr__ri = " +  RequestIntegrationFactory.class.getName() + ".getInstance();"
                + "  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);"
                + "  if (__xr__raw) {"
                + "    $2.setHandled(true);"
                + "  } else {"
                + "    try {"
                + "      __xr__ri.fireBeforeRequest(__xr__context, $3, " + RootMethodDescriber.describeMethod(method) + ");"
                + "      " + m.getName() + "($$);"
                + "    } finally {"
                + "      __xr__ri.fireRequestFinally(__xr__context);"
                + "    }"
                + "  }"
                + "}";
        method.setBody(body);
    }
}
