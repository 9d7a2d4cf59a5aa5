/*
 * Rewrites a Micronaut Netty request class at load time so it answers the servlet-style calls that
 * the XRebel request interceptor API uses. One process call first imports the packages that the
 * Javassist source strings refer to. It then adds fields for request content, the interceptor and
 * a pseudo context. Last, it compiles accessor methods that map each servlet-style query onto the
 * request's own getters, headers, parameters and received content buffers. Every added body is
 * plain Javassist source, so each must compile against members the target class already has, such
 * as receivedContent, headers, getPath and getParameters.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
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

/**
 * The added fields are instance fields with initializers, so each request object gets its own
 * empty content array, null interceptor and pseudo context. Of the derived values, getRequestURL
 * cuts the URI at the first question mark, so /orders?id=7 gives /orders and a null URI gives an
 * empty buffer. getCharacterEncoding returns null when no charset resolves.
 */
public class HttpServerRequestImplCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Javassist's compiler does not handle generics, so every Optional.orElse or iterator result
	 * is cast to its concrete type in the source strings. getContentLength sums writerIndex over
	 * each received buffer holder, so holders written to 10 and 32 give 42. getHeaders wraps only
	 * the first header value, so a missing header yields an enumeration with one null element.
	 * getParameterMap turns each value collection into a String array. getReader decodes the
	 * content field with the platform default charset, so while that field is still the initial
	 * empty array the reader is at end of stream at once.
	 */
	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc)
			throws CannotCompileException, NotFoundException {
	    // These imports let the method source strings below use simple names such as Map,
	    // Iterator, HashMap, Collection, Charset and BufferedReader. Javassist resolves those
	    // names against the pool's import list, not against this file's imports.
	    pool.importPackage(java.util.Map.class.getPackage().getName());
        pool.importPackage(Charset.class.getPackage().getName());
        pool.importPackage(List.class.getPackage().getName());
        pool.importPackage(ArrayList.class.getPackage().getName());
        pool.importPackage(Enumeration.class.getPackage().getName());
        pool.importPackage(EnumerationConverter.class.getPackage().getName());
        pool.importPackage(BufferedReader.class.getPackage().getName());
        pool.importPackage(ByteArrayInputStream.class.getPackage().getName());
        pool.importPackage(InputStreamReader.class.getPackage().getName());
        pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
        // Passes a full class name rather than a package; ClassPool.importPackage accepts either,
        // and this makes the simple name HttpServerRequestInterceptor resolvable in the field and
        // accessor sources.
        pool.importPackage(HttpServerRequestInterceptor.class.getName());
        pool.importPackage(PseudoServletContext.class.getPackage().getName());
        pool.importPackage(Charset.class.getPackage().getName());
        // Netty and Micronaut types are named by string, so this processor has no compile-time
        // reference to them; they only need to be visible from the pool when the target class is
        // compiled. ByteBufHolder is used by getContentLength and HttpUtil by
        // getCharacterEncoding.
        pool.importPackage("io.netty.buffer.ByteBufHolder");
        pool.importPackage("io.micronaut.http.util.HttpUtil");
        
        // JavassistNames gives field names that cannot clash with members already declared on the
        // patched class; later method bodies must refer to these variables, not literal names.
        String contentName = JavassistNames.withXRebelPrefix("content");
        // Uses the same prefixed-name scheme as the content field; the setter and getter below
        // splice this variable into their source, so renaming the field here changes both methods
        // with it.
        String interceptorName = JavassistNames.withXRebelPrefix("interceptor");
        
		// request content backing getReader
		cc.addField(CtField.make("private byte[] " + contentName + " = new byte[0];", cc));
		// XRebel HTTP request interceptor
		cc.addField(CtField.make("private HttpServerRequestInterceptor " + interceptorName + " = null;", cc));
		// context
		cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext(\"/\", \"/\");", cc));
        // simple in interceptor setter
        cc.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerRequestInterceptor i) {   " + interceptorName + " = i; } ", cc));
        // simple in interceptor getter
        cc.addMethod(CtMethod.make("public HttpServerRequestInterceptor getXRebelInterceptor() {   return " + interceptorName + "; } ", cc));
        // add encoding accessor
        cc.addMethod(CtMethod.make("public String getCharacterEncoding() {  " +
                "Charset charset = (Charset) HttpUtil.resolveCharset(this).orElse(null);" +
                "  if (charset != null) {" +
                "    return charset.name();" +
                "  } else {" +
                "    return null;" +
                "  }" +
                "}", cc));
        // add remoteAddr accessor
        cc.addMethod(CtMethod.make("public String getRemoteAddr() {" +
                "  return this.getRemoteAddress().getHostName();" +
                "}", cc));
        // add localAddr accessor
        cc.addMethod(CtMethod.make("public String getLocalAddr() {" +
                "  return this.getServerAddress().getHostName();" +
                "}", cc));
        // add remotePort accessor
        cc.addMethod(CtMethod.make("public int getRemotePort() {" +
                "  return this.getRemoteAddress().getPort();" +
                "}", cc));
        // add localPort accessor
        cc.addMethod(CtMethod.make("public int getLocalPort() {" +
                "  return this.getServerAddress().getPort();" +
                "}", cc));
        // add contentLength accessor
        cc.addMethod(CtMethod.make("public int getContentLength() {" +
                "  int contentLength = 0;" +
                "  for (int i = 0; i < this.receivedContent.size(); i++) {" +
                "    ByteBufHolder current = this.receivedContent.get(i);" +
                "    contentLength = contentLength + current.content().writerIndex();" +
                "   }" +
                "  return contentLength;" +
                "}", cc));
        // add contentType accessor
        cc.addMethod(CtMethod.make("public String getContentType() {" +
                "  return (String) headers.getContentType().orElse(null);" +
                "}", cc));
        // add requestURI accessor
        cc.addMethod(CtMethod.make("public String getRequestURI() {" +
                "  return this.getPath();" +
                "}", cc));
        // add method accessor
        cc.addMethod(CtMethod.make("public String getMethod() {" +
                "  return this.getMethodName();" +
                "}", cc));
        // add header accessor
        cc.addMethod(CtMethod.make("public String getHeader(String name) {" +
                "  return (String) headers.findFirst(name).orElse(null);" +
        		"}", cc));
        // add contextPath accessor
        cc.addMethod(CtMethod.make("public String getContextPath() {" +
                "  return \"\";" +
                "}", cc));
        // add header accessor returning enumeration
        cc.addMethod(CtMethod.make("public Enumeration getHeaders(String name) {" +
                "  List l = new ArrayList();" +
                "  l.add((String) headers.findFirst(name).orElse(null));" +
                "  return (Enumeration) new EnumerationConverter(l.iterator());" +
                "}", cc));
        // add headerNames accessor
        cc.addMethod(CtMethod.make("public Enumeration getHeaderNames() {" +
                "  List l = new ArrayList();" +
                "  Iterator iter = headers.names().iterator();" +
                "  while(iter.hasNext()) {" +
                "    l.add((String) iter.next());" +
                "  }" +
                "  return (Enumeration) new EnumerationConverter(l.iterator());" +
                "}", cc));
        // add getParameter
        cc.addMethod(CtMethod.make("public String getParameter(String name) {" +
                "  Object parameter = this.getParameters().get(name);" +
                "  if (parameter == null) {" +
                "    return null;" +
                "  }" +
                "  return parameter.toString();" +
                "}", cc));
        // add getRequestURL
        cc.addMethod(CtMethod.make("public StringBuffer getRequestURL() {" +
                "  return new StringBuffer(this.getUri() == null ? \"\" : this.getUri().toString().split(\"\\\\?\")[0]);" +
                "}", cc));
        // add getParameterMap
        cc.addMethod(CtMethod.make("public Map getParameterMap() {" +
                "  Iterator iter = this.getParameters().iterator();" +
                "  Map response = new HashMap();" +
                "  while (iter.hasNext()) {" +
                "    java.util.Map.Entry mapEntry = ((java.util.Map.Entry) iter.next());" +
                "    Collection values = (Collection) mapEntry.getValue();" +
                "    response.put((String) mapEntry.getKey(), (String[]) values.toArray(new String[values.size()]));" +
                "  }" +
                "  return response;" +
                "}", cc));
        // adding stub returning no response
        cc.addMethod(CtMethod.make("public XrHttpServerResponse getResponse() {" +
        		  "   return (XrHttpServerResponse) null;" +
        		  "}", cc));
        // add reader
        cc.addMethod(CtMethod.make("public BufferedReader getReader() {" +
                "  InputStream is = new ByteArrayInputStream(" + contentName + ");" +
                "  return new BufferedReader(new InputStreamReader(is));" +
                "}", cc));
	}
}
