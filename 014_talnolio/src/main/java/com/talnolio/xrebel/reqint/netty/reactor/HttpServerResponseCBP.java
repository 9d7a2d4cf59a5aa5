/*
 * Rewrites a Reactor Netty server response class with Javassist so that it implements
 * XrHttpServerResponse, mapping that interface onto the class's own responseHeaders() and status()
 * calls. The interceptor is not kept on the response but on the channel's DefaultChannelPipeline.
 * It is reached reflectively by method name, so the pipeline object at runtime must answer
 * setXRebelInterceptor, getXRebelInterceptor and __xr__writeAndFlush. Body writes build a complete
 * HTTP/1.1 response and push it through that same pipeline.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;

public class HttpServerResponseCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // The interface is added first, because the generated methods below return this where an
    // XrHttpServerResponse is expected.
    cc.addInterface(pool.get(XrHttpServerResponse.class.getName()));

    // These imports let the source strings below use short class names, which Javassist resolves
    // when it compiles each method.
    pool.importPackage("com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse");
    pool.importPackage("io.netty.buffer.Unpooled");
    pool.importPackage("io.netty.channel.DefaultChannelPipeline");
    pool.importPackage("io.netty.handler.codec.http.DefaultFullHttpResponse");
    pool.importPackage("io.netty.handler.codec.http.HttpVersion");
    pool.importPackage("io.netty.handler.codec.http.HttpResponseStatus");
    pool.importPackage("io.netty.handler.codec.http.HttpHeaderNames");
    pool.importPackage("java.lang.reflect.Iterable");
    pool.importPackage("java.lang.reflect.Method");

    pool.importPackage("reactor.netty.http.server.HttpServerOperations");

    // Every pipeline call below goes through this helper, which casts the instance to
    // HttpServerOperations to reach its channel.
    cc.addMethod(CtMethod.make("public DefaultChannelPipeline __xr__getChannelPipeline() { " +
            "  return (DefaultChannelPipeline)((HttpServerOperations) this).channel().pipeline();" +
            "}", cc));

    // The lookup is by name, so the source compiles even though Netty's DefaultChannelPipeline
    // declares no such method. The interceptor ends up stored per channel and is shared by every
    // response on that connection.
    cc.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerResponseInterceptor i) { " +
            "  Method method = DefaultChannelPipeline.class.getMethod(\"setXRebelInterceptor\", new Class[]{HttpServerResponseInterceptor.class});" +
            " method.invoke(this.__xr__getChannelPipeline(), new Object[] {i});" +
            "}", cc));

    cc.addMethod(CtMethod.make("public HttpServerResponseInterceptor getXRebelInterceptor() { " +
            "  Method method = DefaultChannelPipeline.class.getMethod(\"getXRebelInterceptor\", new Class[0]);" +
            " return (HttpServerResponseInterceptor) method.invoke(this.__xr__getChannelPipeline(), new Object[0]);" +
            "}", cc));

    // Sends the bytes as a complete HTTP/1.1 response with the current response headers, and the
    // status is always 200 OK. Any exception, including a missing __xr__writeAndFlush, is
    // swallowed and this is returned, so callers cannot tell that a write failed.
    cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__writeBytes(byte[] bytes) {" +
            "try { " +
            " DefaultFullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.buffer().writeBytes(bytes));" +
            " httpResponse.headers().set(this.responseHeaders());" +
            " Method method = DefaultChannelPipeline.class.getMethod(\"__xr__writeAndFlush\", new Class[]{java.lang.Object.class});" +
            " method.invoke(this.__xr__getChannelPipeline(), new Object[] {httpResponse});" +
            " return this;" +
            "} catch (Exception x) { " +
            " return this;" +
            "}" +
            "}", cc));

    // Reads the whole file into memory, and an IOException from readAllBytes is not caught here,
    // unlike failures inside __xr__writeBytes.
    cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__sendFile(java.io.File file) { " +
            " return this.__xr__writeBytes(java.nio.file.Files.readAllBytes(file.toPath())); " +
            "}", cc));

    // getBytes() with no argument uses the platform default charset, so non-ASCII text depends on
    // the JVM setting.
    cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__write(String string) { " +
            " return this.__xr__writeBytes(string.getBytes()); " +
            "}", cc));

    cc.addMethod(CtMethod.make("public Iterable __xr__headers() { " +
            " return (Iterable) this.responseHeaders().entries(); " +
            "}", cc));

    cc.addMethod(CtMethod.make("public void setHeader(String key, String value) { " +
            " this.responseHeaders().set(key, value); " +
            "}", cc));

    // Sets the status and returns the matching HttpResponseStatus; for example, 404 sets and
    // returns NOT_FOUND.
    cc.addMethod(CtMethod.make("public Object __xr__setStatusCode(int code) { " +
            " this.status(HttpResponseStatus.valueOf(code)); " +
            " return HttpResponseStatus.valueOf(code); " +
            "}", cc));

    // The interface setter and the internal one share this single path.
    cc.addMethod(CtMethod.make("public void setStatus(int sc) { " +
            " this.__xr__setStatusCode(sc); " +
            "}", cc));

    cc.addMethod(CtMethod.make("public void setContentType(String value) { " +
            " this.responseHeaders().set(HttpHeaderNames.CONTENT_TYPE, value); " +
            "}", cc));

    // setInt stores the number as decimal text, so 1024 becomes the header value "1024".
    cc.addMethod(CtMethod.make("public void setContentLength(int value) { " +
            " this.responseHeaders().setInt(HttpHeaderNames.CONTENT_LENGTH, value); " +
            "}", cc));

    cc.addMethod(CtMethod.make("public void setKeepAlive() { " +
            " this.responseHeaders().set(HttpHeaderNames.CONNECTION, \"keep-alive\"); " +
            "}", cc));
  }
}
