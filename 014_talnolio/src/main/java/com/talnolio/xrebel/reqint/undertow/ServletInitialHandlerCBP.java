/*
 * Rewrites the handleFirstRequest method of a servlet initial handler so that its
 * handleRequest(exchange) calls go through an XrWrappingHttpHandler instead of straight to the
 * next handler. That wrapper receives the next handler, itself wrapped in JRebelWrappingHandler
 * when the class already declares jrHandle or in NoOtherRebelWrappingHandler otherwise, along with
 * servletContext, request and response. When the wrapping handler's handleRequest returns true,
 * the injected code finishes the original response with responseDone. Packages are imported into
 * the class pool first so the injected source can use short type names.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.sdk.reqint.undertow.JRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.NoOtherRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.XrWrappingHttpHandler;

public class ServletInitialHandlerCBP extends JavassistClassBytecodeProcessor {
    private static final Logger logger = LoggerFactory.getLogger("ServletInitialHandlerCBP");

    @Override
    public void process(ClassPool cp, ClassLoader loader, CtClass cc)
            throws NotFoundException, CannotCompileException {

        cp.importPackage("com.talnolio.xrebel.sdk.request");
        cp.importPackage("com.talnolio.xrebel.sdk.servlet");
        cp.importPackage("com.talnolio.xrebel.sdk.reqint.undertow");
        cp.importPackage("io.undertow.servlet.handlers");

        // Starts as true and is cleared only when getDeclaredMethod throws; the flag decides which
        // wrapper type the generated source constructs below.
        boolean useJr = true;
        try {
            // jrHandle is present when JRebel has already patched this class
            cc.getDeclaredMethod("jrHandle");
        } catch (NotFoundException e) {
            useJr = false;
        }

        CtMethod[] methods = cc.getDeclaredMethods("handleFirstRequest");
        // Zero matches or several overloads make the target ambiguous, so the problem is logged
        // and the class is left unpatched.
        if (methods.length != 1) {
            logger.error("Unexpected number of handleFirstRequest methods: {}", methods.length);
            return;
        }
        CtMethod m = methods[0];

        String nextRequestHandlerName = "handleRequest";
        // The returned descriptor is concatenated into generated source as a constructor argument,
        // so it must form a valid Java expression.
        String nextRequestHandler = RootMethodDescriber.buildRootInfo(cc, cc.getName() + "." + nextRequestHandlerName);
        String requestHandlerWrapper;
        if (useJr) {
            // The names this, servletContext, request and response must resolve at the point where
            // the call is replaced, or compiling the replacement fails.
            requestHandlerWrapper =
                "new " + JRebelWrappingHandler.class.getName() + "(" +
                    "this, servletContext, request, response, " + nextRequestHandler +
                ")";
        } else {
            requestHandlerWrapper =
                "new " + NoOtherRebelWrappingHandler.class.getName() + "(" +
                    "next, " + nextRequestHandler +
                ")";
        }
        // The original handleRequest call is removed, so the next handler runs only through the
        // wrapper. A false result skips responseDone and leaves the response as it is.
        String code = "{" +
            "  if (new " + XrWrappingHttpHandler.class.getName() + "(" +
                        // wrap next request handler
                        requestHandlerWrapper + ", servletContext, request, response" +
                ").handleRequest(exchange)) {" +
            "    try {" +
            "      servletRequestContext.getOriginalResponse().responseDone();" +
            // finishing the response may fail with a UT000029 RuntimeException, which is only logged
            "    } catch (RuntimeException e) {" +
            "      if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith(\"UT000029\")) {" +
            "        " + LoggerFactory.class.getName() + ".getLogger(\"Undertow\").debug(\"Ignoring exception after XRebel handled request: \" + e.getMessage());" +
            "      }" +
            "    }" +
            "  }" +
            "}"
            ;
        replaceHandlerCalls(m, nextRequestHandlerName, code);
    }

    private void replaceHandlerCalls(CtMethod method, final String handlerName, final String data) throws CannotCompileException {
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // A call matches by name plus either the exchange descriptor or the declaring
                // class name. For example, handleRequest with descriptor
                // (Lio/undertow/server/HttpServerExchange;)V is replaced, while a handleRequest
                // taking other arguments on another class is kept.
                if (handlerName.equals(m.getMethodName()) && (
                    "(Lio/undertow/server/HttpServerExchange;)V".equals(m.getSignature()) ||
                    "org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP".equals(m.getClassName())
                )) {
                    // The replaced call returns void, so the block does not need to assign $_.
                    m.replace(data);
                }
            }
        });
    }

}
