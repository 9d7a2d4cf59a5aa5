/*
 * Makes Reactor Netty's HttpServerOperations public, declares the agent's request and response
 * interfaces on it, and wraps onInboundNext with request-integration callbacks. The original body
 * is first copied under a prefixed name. A prologue inserted into the original then calls that
 * copy between fireBeforeRequest and fireRequestFinally, so the copy keeps the unmodified
 * behaviour without re-running the hooks. Which inbound message triggers the hooks depends on the
 * URI: the HttpRequest head for client requests, and the LastHttpContent for internal ones. All
 * other messages fall through to the original body.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.JavassistNames;

/**
 *
 * turn the HttpServerOperations to public and instrument the onInboundNext method to fire request integration
 *
 */
public class HttpServerOperationsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    // setModifiers replaces the class's flags with PUBLIC alone, so code in other packages, such
    // as the HttpServerOperations casts compiled in HttpServerRequestCBP, can refer to the class.
    cc.setModifiers(Modifier.PUBLIC);
    
    pool.importPackage("io.netty.handler.codec.http.HttpRequest");
    pool.importPackage("io.netty.handler.codec.http.LastHttpContent");
    pool.importPackage(PseudoServletContext.class.getName());
    pool.importPackage(RequestIntegration.class.getName());
    pool.importPackage(RequestIntegrationFactory.class.getName());
    pool.importPackage(HttpServerRequestWrapper.class.getName());
    pool.importPackage(HttpServerResponseWrapper.class.getName());
    pool.importPackage(XrHttpServerRequest.class.getName());
    pool.importPackage(XrHttpServerResponse.class.getName());
    // The casts of this to XrHttpServerRequest and XrHttpServerResponse in the prologue below
    // depend on these added interfaces.
    cc.addInterface(pool.get(XrHttpServerRequest.class.getName()));
    cc.addInterface(pool.get(XrHttpServerResponse.class.getName()));
    
    // This per-connection context is passed to each of the three request-integration calls.
    CtField _xr__contextField = CtField.make(" PseudoServletContext __xr__context = new PseudoServletContext();", cc);
    cc.addField(_xr__contextField);
    
    CtMethod onInboundNextMethod = cc.getDeclaredMethod("onInboundNext");
    String copiedMethodName = JavassistNames.withXRebelPrefix(onInboundNextMethod.getName());
    // The copy is taken before insertBefore, so it has no prologue. Calling it from the prologue
    // runs the original logic without entering the hooks again.
    CtMethod copiedMethod = CtNewMethod.copy(onInboundNextMethod, copiedMethodName, cc, null);
    cc.addMethod(copiedMethod);
    
    
    // $2 is the inbound message. RootMethodDescriber.describeMethod runs while this processor
    // runs, and its result is spliced into the source as an expression. If fireRawRequest returns
    // true, the message is dropped and neither the copy nor the original body runs. Otherwise the
    // copy runs with the same arguments ($$) and the method returns, skipping the original body.
    // fireRequestFinally runs whether the copy returns or throws.
    onInboundNextMethod.insertBefore(
          "{ \n" +
            "   HttpServerRequestWrapper req = new HttpServerRequestWrapper(); \n" +
            "   req.setRequest((XrHttpServerRequest) this); \n" +
            "   String __xr__uri = req.getRequestURI(); \n" +
            "   boolean isInternalRequest = __xr__uri != null && (__xr__uri.contains(\"a65f4bf22bdd793dca6963ffe7fa0c62\") || \n" +
            "       __xr__uri.toLowerCase().equals(\"/xrebel\")); \n" +
            "   if (($2 instanceof HttpRequest && !isInternalRequest) || ($2 instanceof LastHttpContent && isInternalRequest)) { \n" + 
            "     RequestIntegration __xr__requestProcessor = RequestIntegrationFactory.getInstance(); \n" +
            "     HttpServerResponseWrapper resp = new HttpServerResponseWrapper(); \n" + 
            "     resp.setResponse((XrHttpServerResponse) this); \n" + 
            "     req.setResponse(resp); \n" +
            "     boolean __xr__raw = __xr__requestProcessor.fireRawRequest(__xr__context, req, resp); \n" +
            "     if (__xr__raw) { \n" +
            "       return; \n" +
            "     }\n" +
            "     try { \n" +
            "       __xr__requestProcessor.fireBeforeRequest(__xr__context, req, "+RootMethodDescriber.describeMethod(cc, onInboundNextMethod)+");\n " +
            "      "+copiedMethodName+"($$); \n" +
            "      return; \n" +
            "     } finally {\n" +
            "       __xr__requestProcessor.fireRequestFinally(__xr__context);\n" +
            "     }\n" +
            "   } \n" +
            "}"
    );
    
  }
}
