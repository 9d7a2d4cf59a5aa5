/*
 * Instruments a Netty channel handler so that every message reaching write(ChannelHandlerContext,
 * Object, ChannelPromise) first passes through __xr__injectBytes. When the channel pipeline holds
 * an interceptor, that method hands the response body bytes to the interceptor's write and
 * substitutes what it returns, fixing Content-Length to match. The interceptor is read
 * reflectively from the pipeline, the same place the response instrumentation stores it. Injection
 * therefore happens only once something has set an interceptor on that channel.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;

import java.lang.reflect.Modifier;

public class HttpTrafficHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Make the `ctx` accessible.
    cc.getField("ctx").setModifiers(Modifier.PUBLIC);

    pool.importPackage("io.netty.buffer.ByteBuf");
    pool.importPackage("io.netty.handler.codec.http.DefaultHttpResponse");
    pool.importPackage("io.netty.handler.codec.http.DefaultFullHttpResponse");
    pool.importPackage("io.netty.channel.DefaultChannelPipeline");

    pool.importPackage("java.lang.reflect.Method");

    pool.importPackage(HttpServerResponseInterceptor.class.getPackage().getName());

    // Uses the handler's ctx field to reach the pipeline, where the interceptor is kept per
    // connection.
    cc.addMethod(CtMethod.make("public DefaultChannelPipeline __xr__getChannelPipeline() { " +
            "  return (DefaultChannelPipeline) this.ctx.channel().pipeline();" +
            "}", cc));

    // Returns null when no interceptor is set; a pipeline lacking the method throws, and
    // __xr__injectBytes absorbs that.
    cc.addMethod(CtMethod.make("public HttpServerResponseInterceptor getXRebelInterceptor() { " +
            "  Method method = DefaultChannelPipeline.class.getMethod(\"getXRebelInterceptor\", new Class[0]);" +
            " return (HttpServerResponseInterceptor) method.invoke(this.__xr__getChannelPipeline(), new Object[0]);" +
            "}", cc));


    // Returns either the same message, possibly with its body rewritten in place, or a replacement
    // buffer. getXRebelInterceptor is called up to three times, each a reflective lookup.
    cc.addMethod(CtMethod.make("private Object __xr__injectBytes(java.lang.Object msg) { " +
            "  try { " +
            "    if (msg instanceof DefaultHttpResponse) {" +
            "      ((DefaultHttpResponse) msg).headers().remove(\"Content-Length\");" +
            "    }" +
            "    if (this.getXRebelInterceptor() != null && msg instanceof DefaultFullHttpResponse && ((DefaultFullHttpResponse) msg).content().isWritable()) {" +
            "      DefaultFullHttpResponse httpResponse = (DefaultFullHttpResponse) msg;" +
            "      byte[] readableBytes = new byte[httpResponse.content().readableBytes()];" +
            "      httpResponse.content().readBytes(readableBytes);" +
            "      httpResponse.content().discardReadBytes();" +
            "      byte[] writtenBytes = this.getXRebelInterceptor().write(readableBytes);" +
            "      httpResponse.headers().setInt(\"Content-Length\", writtenBytes.length);" +
            "      httpResponse.content().capacity(writtenBytes.length);" +
            "      httpResponse.content().writeBytes(writtenBytes);" +
            "      return httpResponse;" +
            "    } else if (this.getXRebelInterceptor() != null && msg instanceof ByteBuf) {" +
            "      byte[] bytes = new byte[((ByteBuf) msg).readableBytes()];" +
            "      ((ByteBuf) msg).getBytes(((ByteBuf) msg).readerIndex(), bytes);" +
            "      byte[] writtenBytes = this.getXRebelInterceptor().write(bytes);" +
            "      ByteBuf original = (ByteBuf) msg;" +
            "      msg = io.netty.buffer.Unpooled.buffer().writeBytes(writtenBytes);" +
            "      original.release();" +
            "    }" +
            "  } catch (Throwable e) { }" +
            "  return msg;" +
            "}", cc));

    // $2 is the message argument; reassigning it before the original body runs makes the real
    // write see the injected message.
    cc.getDeclaredMethod("write", pool.get(new String[]{ "io.netty.channel.ChannelHandlerContext", "java.lang.Object", "io.netty.channel.ChannelPromise" }))
            .insertBefore("{" +
                "  $2 = this.__xr__injectBytes($2);" +
                "}");
  }
}
