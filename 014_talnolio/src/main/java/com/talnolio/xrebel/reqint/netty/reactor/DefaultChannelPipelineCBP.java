/*
 * Rewrites Netty's DefaultChannelPipeline with Javassist so that each pipeline records the body
 * bytes of the latest inbound HTTP request it reads. Injected code runs before the original
 * fireChannelRead and copies any ByteBuf message. It then checks the first space-delimited token
 * of the chunk: a known method name resets the stored content from the bytes after the header
 * block, and any other chunk is appended within the declared length still outstanding. Two added
 * fields carry this state between reads on the same pipeline. Added public methods expose the
 * content and an interceptor slot to other instrumented classes, and let callers write through the
 * pipeline tail.
 */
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
 * appended to it up to the body length the request headers declare. It also adds accessors for an
 * interceptor and for the collected content.
 */
public class DefaultChannelPipelineCBP extends JavassistClassBytecodeProcessor {

  /**
   * Fields and methods are added first and the capture code is inserted last, because the inserted
   * source names those fields and they must exist when insertBefore compiles it.
   */
  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    
    // These imports let the injected source below use short names such as ByteBuf, Arrays, Charset
    // and Bytes, the bundled Guava helper whose indexOf finds a byte pattern inside an array.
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
    
    // Holds the body bytes of the latest request read on this pipeline. It starts as an empty
    // array and is never set to null, so the content getter returns an empty array before the
    // first read.
    CtField contentField = CtField.make("private byte[] " + contentName + " = new byte[0];", cc);
    cc.addField(contentField);
    
    String remainingName = JavassistNames.withXRebelPrefix("remainingContent");
    // Counts the body bytes still expected. A positive value counts down as chunks arrive, 0 stops
    // appending, and -1 means no limit, which is set for a transfer-encoding header or when no
    // header terminator was found.
    CtField remainingField = CtField.make("private long " + remainingName + " = 0L;", cc);
    cc.addField(remainingField);
    
    // The names are lowercase, and the first token of a chunk is lowercased before lookup, so GET
    // and get both start a new request.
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
    // Writing through the pipeline's tail context sends the message through every outbound handler
    // in the pipeline.
    cc.addMethod(CtMethod.make(
        "public void __xr__writeAndFlush(java.lang.Object msg) { " + 
        "  this.tail.writeAndFlush(msg); " + 
        "}", cc));

    CtMethod fireChannelReadMethod = cc.getDeclaredMethod("fireChannelRead", pool.get(new String[]{"java.lang.Object"}));
    // The code works on a copy, so the original ByteBuf's reader index is untouched for the real
    // handlers, and the copy is released once read. Example: headers declaring Content-Length: 10
    // followed by 4 body bytes leave content at 4 bytes and remaining at 6. A next 8-byte chunk
    // appends only 6 and sets remaining to 0, and later chunks add nothing. Offset 17 is the
    // length of the searched \r\ncontent-length: text. Any Throwable is caught and dropped, so the
    // original method body still runs.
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
    "       int appendLength = "+remainingName+" < 0L ? incomingBytes.length : (int) Math.min((long) incomingBytes.length, "+remainingName+"); " +
    "       byte[] both = Arrays.copyOf(" +contentName+ ", " +contentName+".length + appendLength); " + 
    "       System.arraycopy(incomingBytes, 0, both, " +contentName+".length, appendLength); " + 
    "       "+ contentName +" = both; " + 
    "       if ("+remainingName+" > 0L) { "+remainingName+" -= appendLength; } " +
    "     } else { " + 
    "       int bodyStartIndex = Bytes.indexOf( incomingBytes, "+bodyStartPatternName+");" + 
    "       if (bodyStartIndex > -1 && incomingBytes.length > (bodyStartIndex + "+bodyStartPatternName+".length)) {" +contentName+" = Arrays.copyOfRange( incomingBytes," + 
    "                   bodyStartIndex + "+bodyStartPatternName+".length, " + 
    "                   incomingBytes.length); " + 
    "       } else { " + contentName+" = new byte[0]; } " + 
    "       long expected = -1L; " +
    "       if (bodyStartIndex > -1) { " +
    "         String headers = new String(incomingBytes, 0, bodyStartIndex, Charset.forName(\"ISO-8859-1\")).toLowerCase(); " +
    "         int clIndex = headers.indexOf(\"\\r\\ncontent-length:\"); " +
    "         expected = 0L; " +
    "         if (headers.indexOf(\"\\r\\ntransfer-encoding:\") > -1) { expected = -1L; } " +
    "         else if (clIndex > -1) { " +
    "           int clEnd = headers.indexOf(\"\\r\\n\", clIndex + 17); " +
    "           if (clEnd < 0) { clEnd = headers.length(); } " +
    "           expected = Long.parseLong(headers.substring(clIndex + 17, clEnd).trim()); " +
    "         } " +
    "       } " +
    "       "+remainingName+" = expected < 0L ? -1L : Math.max(0L, expected - "+contentName+".length); " +
    "     } " + 
    "   } " + 
    " } catch (Throwable e) { } " +
    "}");
  }
}
