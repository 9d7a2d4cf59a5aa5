/*
 * Instruments onStateChange in Reactor Netty's HttpServerHandle so that connections whose request
 * URI marks them as internal bypass the original state handling. When the connection is an
 * HttpServerOperations, the injected prologue wraps it in an HttpServerRequestWrapper to read its
 * URI. It then compares the state's string form before deciding whether to return early.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;

/**
 * This class aims at separating internal requests (from Xrebel UI calls) from 
 * incoming requests coming from the client. For an internal request, `onStateChange`
 * subscribes to the request body and returns on the "configured" state, and returns
 * at once on the "request_received" state.
 */
public class HttpServerHandleCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    
    pool.importPackage(PseudoServletContext.class.getName());
    pool.importPackage(XrHttpServerRequest.class.getName());
    pool.importPackage(HttpServerRequestWrapper.class.getName());

    CtField _xr__contextField = CtField.make(" PseudoServletContext __xr__context = new PseudoServletContext();", cc);
    cc.addField(_xr__contextField);

    // getDeclaredMethod with only a name picks the first method declared under that name, and it
    // throws NotFoundException when none exists.
    CtMethod onStateChangeMethod = cc.getDeclaredMethod("onStateChange");
    // A URI counts as internal when it contains a fixed marker string or equals /xrebel ignoring
    // case. The state is matched by its toString text. For the [configured] state, subscribing to
    // receive() starts reading the body before the original handler is skipped. Any other
    // connection type, URI or state falls through to the original code.
    onStateChangeMethod.insertBefore(
        "{ " +
            " if ($1 instanceof reactor.netty.http.server.HttpServerOperations) { " +
            "   HttpServerRequestWrapper req = new HttpServerRequestWrapper(); " +
            "   req.setRequest((XrHttpServerRequest) $1); " +
            "   String __xr__uri = req.getRequestURI(); " +
            "   boolean isInternalRequest = __xr__uri != null && (__xr__uri.contains(\"a65f4bf22bdd793dca6963ffe7fa0c62\") || " +
            "       __xr__uri.toLowerCase().equals(\"/xrebel\")); " +
            "   if (isInternalRequest && \"[configured]\".equals($2.toString())) { " +
            "     ((reactor.netty.http.server.HttpServerRequest) $1).receive().subscribe(); " +
            "     return; " +
            "   } else if (isInternalRequest && \"[request_received]\".equals($2.toString())) { " +
            "     return; " +
            "   } " +
            " } " +
            "}"
    );

  }
}
