/*
 * Gives Reactor Netty's HttpServerRequest the accessors of XrHttpServerRequest by compiling
 * servlet-style methods into it with Javassist. Header, method and address getters delegate to
 * Reactor Netty's own calls. Path getters use fullPath() when that compiles and otherwise use a
 * parser built on uri(). Body access reads the pipeline content captured by
 * DefaultChannelPipelineCBP, and parameters fall back to parsing that body as a form when params()
 * is empty.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;

public class HttpServerRequestCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(XrHttpServerRequest.class.getName()));
    
    pool.importPackage("io.netty.channel.AbstractChannel");
    pool.importPackage("io.netty.channel.DefaultChannelPipeline");
    pool.importPackage("java.lang.reflect.Method");
    pool.importPackage("reactor.netty.http.server.HttpServerOperations");
    pool.importPackage("io.netty.handler.codec.http.HttpUtil");

    cc.addMethod(CtMethod.make(
        "public String getContentType() { " +
        " return this.requestHeaders().get(io.netty.handler.codec.http.HttpHeaders.Names.CONTENT_TYPE);" +
        "}", cc));

    // HttpUtil.getCharset returns Netty's HttpConstants.DEFAULT_CHARSET when the Content-Type
    // header is missing or names no usable charset.
    cc.addMethod(CtMethod.make(
        "public String getCharacterEncoding() { " +
        " return HttpUtil.getCharset(this.requestHeaders().get(\"Content-Type\"), " +
        "   io.netty.handler.codec.http.HttpConstants.DEFAULT_CHARSET).name();" +
        "}", cc));

    // The value is read from the nettyRequest field of HttpServerOperations, and it defaults to 0
    // when no Content-Length header is present.
    cc.addMethod(CtMethod.make(
        "public int getContentLength" + "() { " +
        " return HttpUtil.getContentLength(((HttpServerOperations) this).nettyRequest, 0);" +
        "}", cc));

    // Returns the whole remote socket address in its toString form, port included, not just the
    // host.
    cc.addMethod(CtMethod.make(
        "public String getRemoteAddr" + "() { " +
            " return this.remoteAddress().toString();" +
            "}", cc));

    cc.addMethod(CtMethod.make(
        "public int getLocalPort" + "() { " +
            " return this.hostAddress().getPort();" +
            "}", cc));
    
    
    cc.addMethod(CtMethod.make(
        "public String getHeader" + "(String name) { " +
            " return this.requestHeaders().get(name);" +
            "}", cc));

    cc.addMethod(CtMethod.make(
        "public String getMethod" + "() { " +
            " return this.method().name();" +
            "}", cc));
    
    // If compiling any of these methods against fullPath() fails, the catch below defines the path
    // getters on top of an added __xr__fullPath helper instead.
    try {
      cc.addMethod(CtMethod.make(
          "public String getRequestURI" + "() { " +
              " return this.fullPath();" +
              "}", cc));

      cc.addMethod(CtMethod.make(
          "public String getContextPath" + "() { " +
              " return this.fullPath();" +
              "}", cc));
      
      // Everything after the first ? is dropped, and a null path gives an empty buffer. For
      // example, /api/items?id=3 becomes /api/items.
      cc.addMethod(CtMethod.make(
          "public java.lang.StringBuffer getRequestURL" + "() { " +
              " return new java.lang.StringBuffer(this.fullPath() == null ? \"\" : this.fullPath().split(\"\\\\?\")[0]);" +
              "}", cc));
    } catch (CannotCompileException e) {
      // fullPath() is not available: derive the path from uri()

      cc.addMethod(CtMethod.make(
          "public String __xr__fullPath" + "() { " +
              " String fullPath = null;" +
              " String uri = this.uri();" +
              " java.util.regex.Pattern schemePattern = java.util.regex.Pattern.compile(\"^(https?|wss?)://.*$\");" +
              " if (uri.isEmpty()) { return uri; }" +
              " String tempUri = uri;" +
              " if (tempUri.charAt(0) == '/') {" +
              "   tempUri = \"http://localhost:8080\" + tempUri;" +
              " } else if (!schemePattern.matcher(tempUri).matches()) {" +
              "   tempUri = \"http://\" + tempUri;" +
              " }" +
              " return java.net.URI.create(tempUri).getPath();" +
              "}", cc));

      cc.addMethod(CtMethod.make(
          "public String getContextPath" + "() { " +
              " return this.__xr__fullPath();" +
              "}", cc));

      cc.addMethod(CtMethod.make(
          "public java.lang.StringBuffer getRequestURL" + "() { " +
              " return new java.lang.StringBuffer(this.__xr__fullPath() == null ? \"\" : this.__xr__fullPath().split(\"\\\\?\")[0]);" +
              "}", cc));

      cc.addMethod(CtMethod.make(
          "public String getRequestURI" + "() { " +
              " return this.__xr__fullPath();" +
              "}", cc));
    }

    // Only the first value of the header is wrapped, so the enumeration always holds exactly one
    // element, and that element is null when the header is missing.
    cc.addMethod(CtMethod.make(
        "public java.util.Enumeration getHeaders(java.lang.String name) { " +
        " java.util.List l = new java.util.ArrayList(); " +
        " l.add(this.requestHeaders().get(name));" +
        " return (java.util.Enumeration) new " +EnumerationConverter.class.getName()+"(l.iterator());" +
        "}", cc));

    // A name repeats once per value, because entries() yields one entry for each header value.
    cc.addMethod(CtMethod.make(
        "public java.util.Enumeration getHeaderNames() { " +
        " java.util.List l = new java.util.ArrayList(); " +
        " java.util.Iterator iter = (java.util.Iterator) this.requestHeaders().entries().iterator();" +
        " while(iter.hasNext()) {" +
        "   l.add(((java.util.Map.Entry)iter.next()).getKey().toString());" +
        " }" +
        " return (java.util.Enumeration) new " +EnumerationConverter.class.getName()+"(l.iterator());" +
        "}", cc));

    // The captured body is parsed as form data only when params() is null or empty. Pairs are
    // split on &, and the key is the text before the first =. Pairs with no = or with an empty key
    // are skipped, and values are not URL-decoded. For example, a=1&b=&=x&c gives {a=1, b=}. new
    // String uses the platform default charset.
    cc.addMethod(CtMethod.make(
        "public java.util.Map getParameterMap() { " +
        " if (this.params() == null || this.params().isEmpty()) {" +
        "   java.util.Map keyValues = new java.util.HashMap();" +
        "   String content = new String(this.getContent()).trim();\n" +
        "   String[] pairs = content.split(\"&\");\n" +
        "   for (int i=0;i<pairs.length;i++) {\n" +
        "    int index = pairs[i].indexOf(\'=\');\n" +
        "    if (index > 0)\n" +
        "      keyValues.put(pairs[i].substring(0, index), pairs[i].substring(index + 1));\n" +
        "   }" +
        "   return keyValues;" +
        " }" +
        " return this.params();" +
        "}", cc));
    
    // __xr__getInboundContent exists only on the instrumented DefaultChannelPipeline, so it is
    // looked up reflectively and invoked on this channel's pipeline. The bytes returned belong to
    // the latest request read on that channel.
    cc.addMethod(CtMethod.make(
        "public byte[] getContent" + "() {" +
            " Method method = DefaultChannelPipeline.class.getMethod(\"__xr__getInboundContent\", new Class[0]);" +
            " return (byte[]) method.invoke(((AbstractChannel)((HttpServerOperations) this).channel()).pipeline(), new Object[0]);" +
            "}", cc));
    
    // The value from param(name) is used first. A null or empty value falls back to the
    // body-parsed map from getParameterMap.
    cc.addMethod(CtMethod.make(
        "public String getParameter" + "(String name) { " +
            " String param = this.param(name);" +
            " if (param == null || param.isEmpty()) {" +
            "  param = this.getParameterMap().get(name);" +
            " } " +
            " return (String) param;" +
            "}", cc));
    
  }
}
