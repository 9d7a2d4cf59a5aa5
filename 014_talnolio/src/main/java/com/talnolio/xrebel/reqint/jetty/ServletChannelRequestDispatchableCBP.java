/*
 * Rewrites a class's dispatch method so that each call reports the start and end of the request to
 * the request integration. The original body is kept in a copy with a prefixed name. The new body
 * gets the servlet context request and lets fireRawRequest end the call early. Otherwise it fires
 * fireBeforeRequest, delegates to the copy and fires fireRequestFinally in a finally block. A
 * class that declares no dispatch method is left unchanged.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.JavassistUtil;
import com.talnolio.xrebel.JavassistNames;

/**
 * This in convert Next Method in Try Catch.
 */
public class ServletChannelRequestDispatchableCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException {
        CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "dispatch");
        // With no declared dispatch method there is nothing to wrap, so the class passes through
        // untouched.
        if (method == null) return;

        // The generated source uses short names such as ServletContextRequest,
        // RequestIntegrationFactory and XrServletContext, so these packages must be imported into
        // the pool before setBody compiles it.
        pool.importPackage("com.talnolio.xrebel.sdk.request");
        pool.importPackage("com.talnolio.xrebel.sdk.servlet");
        pool.importPackage(ctClass.getPackageName());

        String nextMethodName = JavassistNames.withXRebelPrefix(method.getName());
        // The copy must be made before setBody. It keeps the original body, and because the new
        // body calls the copy, the wrapper does not recurse into itself. A null map leaves type
        // names in the copy unchanged.
        ctClass.addMethod(CtNewMethod.copy(method, nextMethodName, ctClass, null));

        String servletContextRequest;
        // If this class declares getServletContextRequest, the call is made on this; otherwise it
        // goes through this$0, the field that holds an inner class's enclosing instance.
        if (JavassistUtil.hasDeclaredMethod(ctClass, "getServletContextRequest")) {
            servletContextRequest = "this";
        } else {
            servletContextRequest = "this$0";
        }

        // $$ forwards all original arguments to the copy, and any Throwable is rethrown through
        // Rethrower. When fireRawRequest returns true, the method returns before the try, so
        // neither the original dispatch nor fireRequestFinally runs.
        String instrumented =
            "{"+
            "  ServletContextRequest servletContextRequest = "+servletContextRequest+".getServletContextRequest();"+
            "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();"+
            "  XrServletContext __sc = (XrServletContext) servletContextRequest.getServletApiRequest().getServletContext();"+
            "  boolean __raw = __ri.fireRawRequest(__sc, servletContextRequest.getServletApiRequest(), servletContextRequest.getHttpServletResponse());"+
            "  if (__raw) {"+
            "    return;"+
            "  }"+
            "  __ri.fireBeforeRequest(__sc, servletContextRequest.getServletApiRequest(), " + RootMethodDescriber.describeMethod(ctClass, method)+ ");"+
            "  try {"+
            "    " + nextMethodName + "($$);"+
            "  } catch (Throwable e) {"+
            "    e.getStackTrace();"+
            "    " + Rethrower.class.getName() + ".rethrow(e);"+
            "  } finally {"+
            "    __ri.fireRequestFinally(__sc);"+
            "  }"+
            "}";
        // Compiles the source against the method's own signature; a compile error surfaces as
        // CannotCompileException from process.
        method.setBody(instrumented);
    }

}
