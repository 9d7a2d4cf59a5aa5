/*
 * Instruments Micronaut's routing inbound handler where the final Netty response is written, so
 * XRebel can handle its own requests, rewrite response bodies through the response interceptor and
 * report request lifecycle events. Both writeFinalNettyResponse and encodeHttpResponse keep their
 * original code under prefixed copies, and new bodies decide when to delegate to those copies. The
 * encode wrapper sends paths flagged as internal straight to the instrumented write method. The
 * write wrapper fires raw-request, before-request and finally events on the shared
 * RequestIntegration around the original write.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.JavassistNames;

public class RoutingInboundHandlerCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc)
            throws CannotCompileException, NotFoundException {
        pool.importPackage(PseudoServletContext.class.getPackage().getName());
        pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
        pool.importPackage(RequestIntegration.class.getPackage().getName());
        pool.importPackage(HttpServerResponseInterceptor.class.getPackage().getName());
        pool.importPackage("io.netty.buffer.ByteBuf");
        pool.importPackage("io.netty.buffer.Unpooled");
        pool.importPackage("io.micronaut.http.MutableHttpHeaders");
        pool.importPackage("io.micronaut.http.netty.NettyMutableHttpResponse");
        pool.importPackage("io.micronaut.http.server.netty.NettyHttpRequest");
        pool.importPackage("java.lang.reflect.Method");

        cc.addField(CtField.make(
                "PseudoServletContext __xr__context = new PseudoServletContext();", cc));

        cc.addField(CtField.make(
                "RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();",
                cc));

        // we copy all the interesting stuff first
        final CtMethod m = cc.getDeclaredMethod("writeFinalNettyResponse");
        final String mCopyName = JavassistNames.withXRebelPrefix(m.getName());
        // Copies are taken before either setBody call, so they hold the original bodies; replacing
        // first would make each copy call its own wrapper again.
        final CtMethod copyMethod = CtNewMethod.copy(m, mCopyName, cc, null);
        cc.addMethod(copyMethod);
        final CtMethod encodeMethod = cc.getDeclaredMethod("encodeHttpResponse");
        final String encodeMethodName = JavassistNames.withXRebelPrefix(encodeMethod.getName());
        final CtMethod encodeMethodCopy = CtNewMethod.copy(encodeMethod, encodeMethodName, cc, null);
        // The method added next reaches the response's getXRebelInterceptor by reflection, by name
        // and with no arguments; the write wrapper calls it twice for each rewritten response.
        cc.addMethod(encodeMethodCopy);

        // looks up the response interceptor reflectively
        cc.addMethod(CtMethod.make("public HttpServerResponseInterceptor getXRebelInterceptor(NettyMutableHttpResponse response) { " +
                "  Method method = NettyMutableHttpResponse.class.getMethod(\"getXRebelInterceptor\", new Class[0]);" +
                "  return (HttpServerResponseInterceptor) method.invoke(response, new Object[0]);" +
                "}", cc));

        // $1 is the response and $2 the request. If fireRawRequest reports true, status is forced
        // to 200 and the original write runs with no body rewrite or events. Otherwise, when an
        // interceptor is present and the body is a ByteBuf, the readable bytes are copied without
        // moving the reader index and passed to the interceptor. Its result replaces the body and
        // Content-Length, so 120 bytes grown to 150 sets 150. The two flags steer the catch: a
        // failure before the original write falls back to it, a failure inside it is rethrown, and
        // one after it completes is dropped.
        m.setBody("{" +
                "  boolean __xr__written = false;" +
                "  boolean __xr__wrote = false;" +
                "  try {" +
                "    NettyHttpRequest request = (NettyHttpRequest) $2;" +
                "    NettyMutableHttpResponse response = (NettyMutableHttpResponse) $1;" +
                "    boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, request, response);" +
                "    if (__xr__raw) {" +
                "      response.status(200);" +
                "      __xr__written = true;" +
                "      " + mCopyName + "($$);" +
                "      return;" +
                "    }" +
                "    if (this.getXRebelInterceptor(response) != null && response.body() instanceof ByteBuf) {" +
                "      ByteBuf xrBody = (ByteBuf) response.body();" +
                "      byte[] xrOrigBody = new byte[xrBody.readableBytes()];" +
                "      xrBody.getBytes(xrBody.readerIndex(), xrOrigBody);" +
                "      byte[] xrAddedBody = this.getXRebelInterceptor(response).write(xrOrigBody);" +
                "      response.body(Unpooled.wrappedBuffer(xrAddedBody));" +
                "      ((MutableHttpHeaders) response.getHeaders()).set(\"Content-Length\", String.valueOf(xrAddedBody.length));" +
                "    }" +
                "    try {" +
                "      __xr__ri.fireBeforeRequest(__xr__context, request, " + RootMethodDescriber.describeMethod(cc, m) + ");" +
                "      __xr__written = true;" +
                "      " + mCopyName + "($$);" +
                "      __xr__wrote = true;" +
                "      return;" +
                "    } finally {" +
                "      __xr__ri.fireRequestFinally(__xr__context);" +
                "    }" +
                "  } catch (Exception x) {" +
                "  if (__xr__written && !__xr__wrote) throw x;" +
                "  if (!__xr__written) " + mCopyName + "($$);" +
                "  } " +
                "}"
        );

        // $2 is the request, and a null path counts as not internal. A path containing the fixed
        // marker string, or equal to /xrebel in any letter case, goes to writeFinalNettyResponse
        // with arguments reordered to ($3, $2, $1). That call runs the instrumented write above
        // rather than its copy. Every other path goes through the original encode logic.
        encodeMethod.setBody("{" +
                "  String uri = ((NettyHttpRequest) $2).getPath();" +
                "  boolean isInternalRequest = uri != null &&" +
                "     (uri.contains(\"a65f4bf22bdd793dca6963ffe7fa0c62\") || uri.toLowerCase().equals(\"/xrebel\"));" +
                "  if (isInternalRequest) {" +
                "    writeFinalNettyResponse($3,$2,$1);" +
                "  } else {" +
                "   " + encodeMethodName + "($$);" +
                "  }" +
                "}"
        );
    }
}
