package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.com.google.common.primitives.Bytes;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.JavassistNames;

/**
 * This class makes the pipeline keep the inbound request content in `fireChannelRead`: a chunk starting
 * with a known HTTP method resets the content to the bytes after the header block, any other chunk is
 * appended to it. It also adds accessors for an interceptor and for the collected content.
 */
public class DefaultChannelPipelineCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    
    pool.importPackage("io.netty.buffer.ByteBuf");
    pool.importPackage("java.util.Arrays");
    pool.importPackage("java.util.HashSet");
    pool.importPackage("java.nio.charset.Charset");
    pool.importPackage(Bytes.class.getPackage().getName());
    
    String interceptorClassName = HttpServerResponseInterceptor.class.getName();
    pool.importPackage(interceptorClassName);

    String interceptorName = JavassistNames.withXRebelPrefix("interceptor");
    String contentName = JavassistNames.withXRebelPrefix("content");
    String httpMethodsName = JavassistNames.withXRebelPrefix("httpMethods");
    String spaceBytePatternName = JavassistNames.withXRebelPrefix("spaceBytePattern");
    String bodyStartPatternName = JavassistNames.withXRebelPrefix("bodyStartPattern");
    
    CtField contentField = CtField.make("private byte[] " + contentName + " = new byte[0];", cc);
    cc.addField(contentField);
    
    CtField httpMethodsField = CtField.make("private java.util.Set "+httpMethodsName+" = new HashSet(Arrays.asList("
      + "new String[]{\"get\", \"post\", \"patch\", \"delete\", \"options\", \"head\", \"put\", \"trace\", \"connect\"}));", cc);
    cc.addField(httpMethodsField);
    
    CtField spaceBytePatternField = CtField.make("private final byte[] "+spaceBytePatternName+" = \" \".getBytes(Charset.forName(\"ISO-8859-1\"));", cc);
    cc.addField(spaceBytePatternField);
    
    CtField  bodyStartPatternField= CtField.make("private final byte[] "+bodyStartPatternName+" = \"\\r\\n\\r\\n\".getBytes(Charset.forName(\"ISO-8859-1\"));", cc);
    cc.addField(bodyStartPatternField);

    CtField interceptorField = CtField.make("private " + interceptorClassName + " " + interceptorName + " = null;", cc);
    cc.addField(interceptorField);

    cc.addMethod(CtMethod.make(
        "public void setXRebelInterceptor(" + interceptorClassName + " i) {" + 
        "   " + interceptorName + " = i; " + 
        "}", cc));
    cc.addMethod(CtMethod.make(
        "public " + interceptorClassName + " getXRebelInterceptor() {" + 
        "   return " + interceptorName + "; " +
        "} ", cc));
    
    cc.addMethod(CtMethod.make(
      "public byte[] __xr__getInboundContent() { " + 
      " return " + contentName + ";" +
      "}", cc));
    cc.addMethod(CtMethod.make(
        "public void __xr__writeAndFlush(java.lang.Object msg) { " + 
        "  this.tail.writeAndFlush(msg); " + 
        "}", cc));

    CtMethod fireChannelReadMethod = cc.getDeclaredMethod("fireChannelRead", pool.get(new String[]{"java.lang.Object"}));
    fireChannelReadMethod.insertBefore(
    "{ " + 
    " try { " + 
    "   if ($1 instanceof ByteBuf) { " + 
    "     ByteBuf byteBuf = ((ByteBuf) $1).copy(); " + 
    "     byte[] incomingBytes = new byte[byteBuf.readableBytes()]; " +
    "     byteBuf.readBytes(incomingBytes); " + 
    "     byteBuf.release(); " +
    "     String method = null; " + 
    "     int spaceIndex = Bytes.indexOf(incomingBytes, "+spaceBytePatternName+"); " +
    "     if (spaceIndex > -1) { " + 
    "       method = new String( " + 
    "           Arrays.copyOfRange(incomingBytes, 0, spaceIndex), " + 
    "           Charset.forName(\"ISO-8859-1\")); " + 
    "     } " +
    "     if (method == null || !"+httpMethodsName+".contains(method.toLowerCase())) { " + 
    "       byte[] both = Arrays.copyOf(" +contentName+ ", " +contentName+".length + incomingBytes.length); " + 
    "       System.arraycopy(incomingBytes, 0, both, " +contentName+".length, incomingBytes.length); " + 
    "       "+ contentName +" = both; " + 
    "     } else { " + 
    "       int bodyStartIndex = Bytes.indexOf( incomingBytes, "+bodyStartPatternName+");" + 
    "       if (bodyStartIndex > -1 && incomingBytes.length > (bodyStartIndex + "+bodyStartPatternName+".length)) {" +contentName+" = Arrays.copyOfRange( incomingBytes," + 
    "                   bodyStartIndex + "+bodyStartPatternName+".length, " + 
    "                   incomingBytes.length); " + 
    "       } else { " + contentName+" = new byte[0]; } " + 
    "     } " + 
    "   } " + 
    " } catch (Throwable e) { } " +
    "}");
  }
}
