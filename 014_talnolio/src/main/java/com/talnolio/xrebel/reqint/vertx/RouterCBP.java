/*
 * Rewrites each Vert.x Router implementation so that every constructor ends by registering two
 * early POST routes: one that reads the request body and one generated handler that passes
 * internal API requests to the request integration. process first imports packages into the class
 * pool so the Javassist source strings can use short names. It then builds the handler class once
 * per pool, and only then patches the constructors. The order matters because the constructor code
 * creates XRVertxInternalAPIHandler, so that class must already exist when this code is compiled.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtNewConstructor;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.reqint.sdk.vertx.InternalAPIRoutingHelper;
import com.talnolio.xrebel.reqint.sdk.vertx.XrHttpServerRequestSetContent;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

public class RouterCBP extends JavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // The imports must come before both the generated class and the constructor insertions,
    // because both use unqualified names such as RoutingContext, BodyHandler and
    // PseudoServletContext.
    cp.importPackage(HttpServerRequestInterceptor.class.getName());
    cp.importPackage(PseudoServletContext.class.getPackage().getName());
    cp.importPackage(RequestIntegrationFactory.class.getPackage().getName());
    cp.importPackage(RequestIntegration.class.getPackage().getName());
    cp.importPackage(XrHttpServerRequest.class.getPackage().getName());
    cp.importPackage(XrHttpServerRequestSetContent.class.getPackage().getName());
    cp.importPackage(XrHttpServerResponse.class.getPackage().getName());
    cp.importPackage("io.vertx.core.buffer.Buffer");
    cp.importPackage("io.vertx.core.Handler");
    cp.importPackage("io.vertx.core.http.HttpServerRequest");
    cp.importPackage("io.vertx.core.http.HttpServerResponse");
    cp.importPackage("io.vertx.ext.web.RoutingContext");
    cp.importPackage("io.vertx.ext.web.handler.BodyHandler");
    addInternalApiHandler(cp);
    CtConstructor[] ctConstructors = cc.getConstructors();
    for (CtConstructor ctConstructor : ctConstructors) {
      addHandlerRoutes(cp, cl, cc, ctConstructor);
    }
  }

  private void addInternalApiHandler(ClassPool cp) throws NotFoundException, CannotCompileException {
    try {
      // If an earlier Router class already produced this class in the same pool, the lookup
      // succeeds and the method returns, so the class is defined only once per pool.
      cp.get("XRVertxInternalAPIHandler");
      return;
    } catch (NotFoundException e) {
      // Not yet made in this pool.
    }
    CtClass cc = cp.makeClass("XRVertxInternalAPIHandler");
    cc.addInterface(cp.get("io.vertx.core.Handler"));
    // Each handler instance holds one context and one integration instance, shared by every
    // request that passes through that route.
    cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext();", cc));
    cc.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", cc));
    cc.addConstructor(CtNewConstructor.make("public XRVertxInternalAPIHandler(){}", cc));
    // When the helper's condition matches, the handler copies the body that BodyHandler buffered
    // into the request through XrHttpServerRequestSetContent, then calls fireRawRequest. A true
    // result ends routing here. A false result, a non-matching request or an exception (which is
    // printed) all reach ctx.next(), so ordinary routes still run.
    String method = "public void handle(RoutingContext ctx) {" +
        "  final HttpServerRequest request = ctx.request();" +
        "  final HttpServerResponse response = ctx.response();" +
        "  final Buffer body = ctx.getBody();" +
        "  if("+ InternalAPIRoutingHelper.getConditionString("request") + ") {" +
        "    try {" +
        "      if(body != null) {" +
        "        ((XrHttpServerRequestSetContent)request).setContent((byte[]) body.getBytes());" +
        "      }" +
        "      boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, request, response);" +
        "      if (__xr__raw) {" +
        "        return;" +
        "      }" +
        "    }" +
        "    catch(Exception e){" +
        "      e.printStackTrace();" +
        "    }" +
        "  }" +
        "    ctx.next();" +
        "}";
    cc.addMethod(CtNewMethod.make(method, cc));
    // Handler's erased signature is handle(Object), so this overload is what a caller holding a
    // plain Handler reaches; it casts and delegates to the typed method.
    cc.addMethod(CtNewMethod.make("public void handle(Object ctx) {  this.handle((RoutingContext)ctx);}", cc));
    // Loading the class here makes it available before the constructors compiled next refer to it.
    cc.toClass();
  }


  private void addHandlerRoutes(ClassPool cp, ClassLoader cl, CtClass cc, CtConstructor ctConstructor) throws CannotCompileException {
    // The orders are Integer.MIN_VALUE + 10 = -2147483638 and + 11 = -2147483637. These place the
    // routes ahead of routes with ordinary orders, and BodyHandler comes first so ctx.getBody() is
    // filled when the internal API handler runs.
    String post = "{" +
        "  this.post().order(Integer.MIN_VALUE + 10).handler(BodyHandler.create());" +
        "  this.post().order(Integer.MIN_VALUE + 11).handler((Handler)new XRVertxInternalAPIHandler());" +
        "}";
    // insertAfter appends the code to the end of the constructor body, so the routes are added
    // after the constructor's own statements have run.
    ctConstructor.insertAfter(post);
  }
}
