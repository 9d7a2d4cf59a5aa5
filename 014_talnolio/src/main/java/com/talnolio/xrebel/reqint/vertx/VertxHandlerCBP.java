/*
 * Wraps the handle method of Vert.x Handler implementations so that HTTP server requests are
 * reported to the request integration before the handler's own logic runs. The original body is
 * copied to a prefixed method. The new body reports the request and then calls that copy with the
 * same arguments. Classes without a matching handle method are left unchanged.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.reqint.sdk.vertx.InternalAPIRoutingHelper;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.JavassistNames;

public class VertxHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // The outer catch swallows NotFoundException, so a class that has neither handle signature is
    // left unchanged.
    try {
      CtMethod handle;
      // handle(HttpServerRequest) is tried first. The handle(Object) fallback is kept only for
      // classes whose name contains $$Lambda$; any other class returns unpatched.
      try {
        handle = cc.getDeclaredMethod("handle", cp
          .get(new String[]{"io.vertx.core.http.HttpServerRequest"}));
      } catch (NotFoundException nfe) {
        handle = cc.getDeclaredMethod("handle", cp
          .get(new String[]{"java.lang.Object"}));
        if (!cc.getName().contains("$$Lambda$")) {
          return;
        }
      }


      String name = JavassistNames.withXRebelPrefix(handle.getName());
      // The copy keeps the original body, and the rewritten handle calls it with $$ on every path
      // except a true fireRawRequest.
      cc.addMethod(CtNewMethod.copy(handle, name, cc, null));
      cp.importPackage(PseudoServletContext.class.getPackage().getName());
      cp.importPackage(RequestIntegrationFactory.class.getPackage().getName());
      cp.importPackage(RequestIntegration.class.getPackage().getName());
      cp.importPackage(LoggerFactory.class.getPackage().getName());
      cp.importPackage("io.vertx.core.http.HttpServerRequest");

      cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext();", cc));
      cc.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", cc));

      // Handlers in Http1xServerConnection or RouterImpl classes are skipped, unless the argument
      // is an Http2ServerRequestImpl. Requests matching the internal API condition are not
      // reported here. A true fireRawRequest returns without running the original. Exceptions are
      // logged, and the original still runs.
      handle.setBody("{" +
        "  String className = getClass().getName();" +
        "  boolean classNameCondition = !(className.startsWith(\"io.vertx.core.http.impl.Http1xServerConnection\") " +
        "    || className.startsWith(\"io.vertx.ext.web.impl.RouterImpl\"));" +
        "  if ((classNameCondition && $1 instanceof HttpServerRequest) " +
        " || ($1 != null && $1.getClass().getName().equals(\"io.vertx.core.http.impl.Http2ServerRequestImpl\"))) {" +
        "    try {" +
        "      HttpServerRequest request = (HttpServerRequest) $1; " +
        "      if(!" + InternalAPIRoutingHelper.getConditionString("request") + ") {" +
        "        boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, request, request.response());" +
        "        if (__xr__raw) {" +
        "          return;" +
        "        }" +
        "        __xr__ri.fireBeforeRequest(__xr__context, request, " + RootMethodDescriber.describeMethod(cc, handle) + ");" +
        "      }" +
        "    } catch (Exception x) {" +
        "      LoggerFactory.getLogger(\"XRebel\").error(\"Error while patching Vertx\", x);" +
        "    }" +
        "    " + name + "($$);" +
        "    return;" +
        "  } else {" +
        "    " + name + "($$);" +
        "  }" +
        "}"
      );
    } catch (NotFoundException e) {
    }
  }
}
