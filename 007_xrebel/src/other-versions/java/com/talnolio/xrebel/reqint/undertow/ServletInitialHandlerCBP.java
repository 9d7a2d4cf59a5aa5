/*
 * Rewrites Undertow's servlet initial handler so that handling of the first request goes through
 * wrapping handlers from the request integration. process checks for a declared jrHandle method to
 * choose between two inner wrapping handler types, and requires exactly one handleFirstRequest
 * method. It then replaces each matching handleRequest call in that method with code that builds
 * the wrappers and runs them on the exchange. When the outer wrapper returns true, the original
 * response is marked done. A RuntimeException from that step is caught, and it is logged at debug
 * level only when its cause's message starts with the fixed prefix.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.reqint.undertow.JRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.NoOtherRebelWrappingHandler;
import com.talnolio.xrebel.sdk.reqint.undertow.XrWrappingHttpHandler;

public class ServletInitialHandlerCBP extends AbstractBytecodeTransformer {
  
  /**
   * This logger is used only to report an unexpected count of handleFirstRequest overloads.
   */
  private static final Logger logger4 = LoggerFactory.getLogger("ServletInitialHandlerCBP");
  
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("com.talnolio.xrebel.sdk.reqint.undertow");
    pool.importPackage("io.undertow.servlet.handlers");
    
    // The choice of inner handler depends only on whether jrHandle is declared here. With
    // jrHandle, the handler receives this, servletContext, request and response; without it, the
    // handler receives only next.
    boolean isJrHandlePresent = false;
    try {
      ctClass.getDeclaredMethod("jrHandle");
      isJrHandlePresent = true;
    } catch (NotFoundException e) {
      isJrHandlePresent = false;
    }
    
    CtMethod[] handleFirstRequestMethods = ctClass.getDeclaredMethods("handleFirstRequest");
    // With zero or several overloads there is no single method to instrument, so the class is
    // logged and left unchanged.
    if (handleFirstRequestMethods.length != 1) {
      logger4.error("Unexpected number of handleFirstRequest methods: {}", handleFirstRequestMethods.length);
      return;
    }
    CtMethod handleFirstRequestMethod = handleFirstRequestMethods[0];
    
    String originalHandlerMethodName = "handleRequest";
    String className = ctClass.getName();
    // The root info describes the replaced call as the class name plus ".handleRequest"; for a
    // class named A it is A.handleRequest.
    String rootInfo = RootMethodDescriber.buildRootInfo(ctClass, className + "." + originalHandlerMethodName);
    
    String wrappingHandler;
    if (isJrHandlePresent) {
      wrappingHandler = "new " + JRebelWrappingHandler.class.getName() + "(this, servletContext, request, response, " + rootInfo + ")";
    } else {
      wrappingHandler = "new " + NoOtherRebelWrappingHandler.class.getName() + "(next, " + rootInfo + ")";
    }
    
    // if xrebel's handler fully handled the request, try to ignore errors regarding responseDone()
    String newCode = "{  if (new " + XrWrappingHttpHandler.class.getName() + "(" + wrappingHandler + ", servletContext, request, response).handleRequest(exchange)) {" +
                     "    try {" +
                     "      servletRequestContext.getOriginalResponse().responseDone();" +
                     "    } catch (RuntimeException e) {" +
                     "      if (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().startsWith(\"UT000029\")) {" +
                     "        " + LoggerFactory.class.getName() + ".getLogger(\"Undertow\").debug(\"Ignoring exception after XRebel handled request: \" + e.getMessage());" +
                     "      }" +
                     "    }" +
                     "  }" +
                     "}";
    
    // The replacement code names servletContext, request, response, servletRequestContext,
    // exchange and next directly, so it compiles only where those are visible at each replaced
    // call site.
    replaceHandlerCalls(handleFirstRequestMethod, originalHandlerMethodName, newCode);
  }
  
  private void replaceHandlerCalls(CtMethod method, final String methodName, final String replacement) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // ExprEditor visits every method call in the body. A call matches when its name is
        // handleRequest and either its descriptor is exactly (HttpServerExchange) returning void,
        // or its declaring class has the fully qualified name given.
        if (methodName.equals(m.getMethodName()) && 
            ("(Lio/undertow/server/HttpServerExchange;)V".equals(m.getSignature()) ||
             "org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP".equals(m.getClassName()))) {
          m.replace(replacement);
        }
      }
    });
  }
}
