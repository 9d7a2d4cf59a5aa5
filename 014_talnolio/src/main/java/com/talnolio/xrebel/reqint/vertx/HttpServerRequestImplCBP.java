/*
 * Turns Vert.x HTTP server request classes into objects readable through a servlet-like request
 * API. A class that declares handleContent or handleData gets fields for captured body bytes, an
 * interceptor and a PseudoServletContext, plus methods that map servlet calls onto its own path,
 * headers, params and socket addresses. A class with neither method, whose name contains
 * HttpServerRequestWrapper, ResumingRequestWrapper or AbstractRequestWrapper, instead gets methods
 * that forward to its delegate field. Any other class is left unchanged.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.reqint.sdk.vertx.XrHttpServerRequestSetContent;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.JavassistNames;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class HttpServerRequestImplCBP extends JavassistClassBytecodeProcessor {

    /**
     * Imports run first because every CtMethod.make below compiles source that uses short type
     * names such as Map, Enumeration or PseudoServletContext.
     */
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        // Add members to HttpServerRequestImpl to keep the content data and expose a servlet-like request API
        pool.importPackage(Map.class.getPackage().getName());
        pool.importPackage(Charset.class.getPackage().getName());
        pool.importPackage(List.class.getPackage().getName());
        pool.importPackage(ArrayList.class.getPackage().getName());
        pool.importPackage(Enumeration.class.getPackage().getName());
        pool.importPackage(EnumerationConverter.class.getPackage().getName());
        pool.importPackage(BufferedReader.class.getPackage().getName());
        pool.importPackage(ByteArrayInputStream.class.getPackage().getName());
        pool.importPackage(InputStreamReader.class.getPackage().getName());
        pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
        // This passes a full class name rather than a package, which Javassist accepts as a
        // single-class import.
        pool.importPackage(HttpServerRequestInterceptor.class.getName());
        pool.importPackage(PseudoServletContext.class.getPackage().getName());
        pool.importPackage("io.netty.buffer.ByteBuf");
        pool.importPackage("io.vertx.core.buffer.Buffer");
        pool.importPackage("java.nio.charset.Charset");
        pool.importPackage(XrHttpServerRequestSetContent.class.getPackage().getName());
        // Without a content handler no request members are added; such a class is patched only
        // when its name marks it as a wrapper.
        if (findContentMethod(cc) == null) {
            // Wrappers are recognized by name alone; a matched class without a delegate field
            // makes CtMethod.make throw, and the exception propagates out of process.
            if (cc.getName().contains("HttpServerRequestWrapper")) {
                processRequestWrapper(pool, loader, cc);
            }
            // Both checks are substring tests on the fully qualified name, so any class whose name
            // contains one of these fragments is treated as a wrapper.
            if (cc.getName().contains("ResumingRequestWrapper") || cc.getName().contains("AbstractRequestWrapper")) {
                System.out.println("HttpServerRequestImplCBP  quarkus request wrapper");
                processRequestWrapper(pool, loader, cc);
            }
            // Wrappers and unmatched classes both stop here, so addRequestMembers never runs for
            // them.
            return;
        }

        // Reached only when a content handler was found; the handler itself is not modified, its
        // presence only selects this path.
        addRequestMembers(cc);
    }

    private void addRequestMembers(CtClass cc) throws CannotCompileException {
        // Names come from JavassistNames so the added fields do not clash with existing members of the
        // patched class.
        String content = JavassistNames.withXRebelPrefix("content");
        // The same computed names are spliced into the setters, getters and getReader below, so
        // each generated body refers to the field added here.
        String interceptor = JavassistNames.withXRebelPrefix("interceptor");

        // Starting from an empty array means getReader returns an empty reader rather than failing
        // until setContent stores bytes. getReader decodes with the platform default charset, not
        // getCharacterEncoding.
        cc.addField(CtField.make("private byte[] " + content + " = new byte[0];", cc));
        // Stays null until setXRebelInterceptor is called; getXRebelInterceptor returns whatever
        // was last set.
        cc.addField(CtField.make("private HttpServerRequestInterceptor " + interceptor + " = null;", cc));
        // Both constructor arguments are /, matching the fixed context path that getContextPath
        // returns.
        cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext(\"/\", \"/\");", cc));

        // Add internal interceptor for real invocation handling.
        cc.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerRequestInterceptor i) {" +
                "   " + interceptor + " = i;" +
                " } ", cc));
        cc.addMethod(CtMethod.make("public HttpServerRequestInterceptor getXRebelInterceptor() {" +
                "   return " + interceptor + ";" +
                " } ", cc));

        // Add setContent method only after we found handleData or handleContent method
        cc.addMethod(CtNewMethod.make("public void setContent(byte[] newContent) {\n" +
                "  " + content + " = newContent;\n" +
                "}\n", cc));
        // Overload taking an Object argument
        cc.addMethod(CtNewMethod.make("public void setContent(Object newContent) {\n" +
                "  return this.setContent((byte[]) newContent);\n" +
                "}\n", cc));

      //getCharacterEncoding method: falls back to the default charset when HttpUtil.getCharset is unavailable
      try {
          // Compiling this body throws CannotCompileException when
          // HttpUtil.getCharset(CharSequence, Charset) cannot be resolved, which selects the
          // fallback. When it compiles, a Content-Type of text/plain; charset=UTF-8 yields UTF-8,
          // and a header with no charset yields the default charset name.
          cc.addMethod(CtMethod.make("public String getCharacterEncoding() {" +
                  "  return io.netty.handler.codec.http.HttpUtil.getCharset(this.getHeader(\"Content-Type\")," +
                  "    Charset.defaultCharset()).name();}", cc));
      } catch (CannotCompileException e) {
          // The fallback ignores Content-Type and always reports the platform default charset.
          cc.addMethod(CtMethod.make("public String getCharacterEncoding() {" +
                  "  return Charset.defaultCharset().name();}", cc));
      }

      //getRemoteAddr method:
      cc.addMethod(CtMethod.make("public String getRemoteAddr() {" +
                "  return this.remoteAddress().host();}", cc));

      //getLocalAddr method:
      cc.addMethod(CtMethod.make("public String getLocalAddr() {" +
                "  return this.localAddress().host();}", cc));

      //getRemotePort method:
      cc.addMethod(CtMethod.make("public int getRemotePort() {" +
                "  return this.remoteAddress().port();}", cc));

      //getLocalPort method:
      cc.addMethod(CtMethod.make("public int getLocalPort() {" +
                "  return this.localAddress().port();}", cc));

      //getContentLength method: falls back to the Content-Length header when bytesRead() is unavailable
      try {
          // bytesRead returns a long that is cast to int. CtMethod.make throws when bytesRead does
          // not exist, which selects the header-based version.
          cc.addMethod(CtMethod.make("public int getContentLength() {" +
                  "  return (int) bytesRead();}", cc));
      } catch (Exception e) {
          // A missing or non-numeric Content-Length makes parseInt throw, and the method returns
          // 0; a header of 512 gives 512.
          cc.addMethod(CtMethod.make("public int getContentLength() {" +
                  "  try {" +
                  "    return Integer.parseInt(headers().get(\"Content-Length\"));" +
                  "  } catch (Exception x) {" +
                  "    return 0;" +
                  "  }" +
                  "}", cc));
      }

      //getContentType method:
      cc.addMethod(CtMethod.make("public String getContentType() {" +
                "  return this.getHeader(\"Content-Type\");}", cc));

      //getHeaders method:
      cc.addMethod(CtMethod.make("public Iterable getHeaders() {" +
                "  return (Iterable) this.headers();}", cc));

      //getRequestURI method:
      cc.addMethod(CtMethod.make("public String getRequestURI() {" +
                "  return this.path();}", cc));

      //getMethod method:
      cc.addMethod(CtMethod.make("public String getMethod() {" +
                "  return this.method().toString();}", cc));

      //getContextPath method:
      cc.addMethod(CtMethod.make("public String getContextPath() {" +
                "  return \"/\";}", cc));

      //getHeaders method:
      cc.addMethod(CtMethod.make("public Enumeration getHeaders(String name) {" +
                "  List l = new ArrayList();" +
                "  l.add(this.getHeader(name));" +
                "  return (Enumeration) new EnumerationConverter(l.iterator());}", cc));

      //getHeaderNames method:
      cc.addMethod(CtMethod.make("public Enumeration getHeaderNames() {" +
                "  List l = new ArrayList();" +
                "  Iterator iter = this.getHeaders().iterator();" +
                "  while(iter.hasNext()) {" +
                "    l.add(((java.util.Map.Entry)iter.next()).getKey().toString());" +
                "  }" +
                "  return (Enumeration) new EnumerationConverter(l.iterator());}", cc));

      //getParameter method:
      cc.addMethod(CtMethod.make("public String getParameter(String name) {" +
                "  return this.getParam(name);}", cc));

      //getRequestURL method:
      cc.addMethod(CtMethod.make("public StringBuffer getRequestURL() {" +
                "  return new StringBuffer(this.absoluteURI() == null ? \"\" : this.absoluteURI().split(\"\\\\?\")[0]);}", cc));

      //getParameterMap method:
      cc.addMethod(CtMethod.make("public Map getParameterMap() {" +
                "  Iterator iter = this.params().iterator();" +
                "  Map response = new HashMap();" +
                "  while (iter.hasNext()) {" +
                "    java.util.Map.Entry mapEntry = ((java.util.Map.Entry) iter.next());" +
                "    response.put((String) mapEntry.getKey(), new String[]{mapEntry.getValue()});" +
                "  }" +
                "  return response;}", cc));

      //getResponse method:
      cc.addMethod(CtMethod.make("public XrHttpServerResponse getResponse() {" +
                "   return (XrHttpServerResponse) response();}", cc));

      //getReader method:
      cc.addMethod(CtMethod.make("public BufferedReader getReader() {" +
                "  InputStream is = new ByteArrayInputStream(" + content + ");" +
                "  return new BufferedReader(new InputStreamReader(is));}", cc));
    }

    /**
     * Makes a wrapper usable as a patched request by clearing every modifier except public, which
     * removes abstract, and adding methods that forward through the delegate field. The generated
     * casts need the delegate to implement XrHttpServerRequest and XrHttpServerRequestSetContent
     * at run time. getRequestURI is the one accessor answered from the wrapper's own path() rather
     * than from the delegate.
     */
    public void processRequestWrapper(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        //Make the class not abstract by setting only the public modifier:
        cc.setModifiers(Modifier.PUBLIC);

        // Add internal interceptor for real invocation handling.
        cc.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerRequestInterceptor i) {" +
                "   ((XrHttpServerRequest)this.delegate).setXRebelInterceptor((HttpServerRequestInterceptor)i);" +
                "} ", cc));
        // Add internal interceptor for real invocation handling.
        cc.addMethod(CtMethod.make("public void setXRebelInterceptor(Object i) {" +
                "   ((XrHttpServerRequest)this.delegate).setXRebelInterceptor((HttpServerRequestInterceptor)i);" +
                "} ", cc));
        // Reads the interceptor from the delegate, so the wrapper itself keeps no interceptor
        // state.
        cc.addMethod(CtMethod.make("public HttpServerRequestInterceptor getXRebelInterceptor() {" +
                "   return ((XrHttpServerRequest)this.delegate).getXRebelInterceptor();" +
                " } ", cc));

        // Add setContent method
        cc.addMethod(CtNewMethod.make("public void setContent(byte[] newContent) {\n" +
                "  ((XrHttpServerRequestSetContent)this.delegate).setContent((byte[]) newContent);" +
                "}\n", cc));

        // Add setContent overload taking an Object argument
        cc.addMethod(CtNewMethod.make("public void setContent(Object newContent) {\n" +
                "  return ((XrHttpServerRequestSetContent)this.delegate).setContent((byte[]) newContent);\n" +
                "}\n", cc));

        //getCharacterEncoding method:
        cc.addMethod(CtMethod.make("public String getCharacterEncoding() {" +
                "  return ((XrHttpServerRequest)this.delegate).getCharacterEncoding();}", cc));

        //getContentLength method:
        cc.addMethod(CtMethod.make("public int getContentLength() {" +
                "  return (int) ((XrHttpServerRequest)this.delegate).getContentLength();}", cc));

        //getContentType method:
        cc.addMethod(CtMethod.make("public String getContentType() {" +
                "  return ((XrHttpServerRequest)this.delegate).getContentType();}", cc));

        //getRequestURI method:
        cc.addMethod(CtMethod.make("public String getRequestURI() {" +
                "  return this.path();}", cc));

        //getMethod method:
        cc.addMethod(CtMethod.make("public String getMethod() {" +
                "  return ((XrHttpServerRequest)this.delegate).getMethod();}", cc));

        //getContextPath method:
        cc.addMethod(CtMethod.make("public String getContextPath() {" +
                "  return ((XrHttpServerRequest)this.delegate).getContextPath();}", cc));

        //getHeaders method:
        cc.addMethod(CtMethod.make("public Enumeration getHeaders(String name) {" +
                "  return ((XrHttpServerRequest)this.delegate).getHeaders(name);}", cc));

        //getHeaderNames method:
        cc.addMethod(CtMethod.make("public Enumeration getHeaderNames() {" +
                "  return ((XrHttpServerRequest)this.delegate).getHeaderNames();}", cc));

        //getParameter method:
        cc.addMethod(CtMethod.make("public String getParameter(String name) {" +
                "  return ((XrHttpServerRequest)this.delegate).getParameter(name);}", cc));

        //getRequestURL method:
        cc.addMethod(CtMethod.make("public StringBuffer getRequestURL() {" +
                "  return ((XrHttpServerRequest)this.delegate).getRequestURL();}", cc));

        //getParameterMap method:
        cc.addMethod(CtMethod.make("public Map getParameterMap() {" +
                "  return ((XrHttpServerRequest)this.delegate).getParameterMap();}", cc));

        //getResponse method:
        cc.addMethod(CtMethod.make("public XrHttpServerResponse getResponse() {" +
                "   return (XrHttpServerResponse) ((XrHttpServerRequest)this.delegate).getResponse();}", cc));

        //getReader method:
        cc.addMethod(CtMethod.make("public BufferedReader getReader() {" +
                "  return ((XrHttpServerRequest)this.delegate).getReader();}", cc));
    }

    /**
     * Looks only at methods declared on this class, trying handleContent first and handleData
     * second. Null means neither is declared, and process uses that to choose between adding
     * members and handling wrappers.
     */
    private CtMethod findContentMethod(CtClass cc) {
        try {
            return cc.getDeclaredMethod("handleContent");
        } catch (NotFoundException e) {
            try {
                // Reached only when handleContent is missing, so a class declaring both is
                // detected through handleContent.
                return cc.getDeclaredMethod("handleData");
            } catch (NotFoundException e2) {
                return null;
            }
        }
    }
}
