/*
 * Rewrites the Micronaut Netty mutable response class so XRebel can drive it through servlet-style
 * setters and a few helper methods. It adds a pseudo context, an injection manager slot, an
 * interceptor slot and a RequestIntegration instance. It then compiles methods that write bodies,
 * expose headers and set status, content type and length. Body writers wrap bytes with
 * Unpooled.wrappedBuffer and hand them to the response's own body method, replacing the body it
 * had. Each writer returns the response itself, so calls can be chained.
 */
package com.talnolio.xrebel.reqint.micronaut;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.JavassistNames;

import java.io.File;
import java.io.FileInputStream;

public class HttpServerResponseImplCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool pool, ClassLoader loader, CtClass cc)
			throws CannotCompileException, NotFoundException {
        pool.importPackage(InjectionManager.class.getPackage().getName());
        pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
        pool.importPackage(HttpServerResponseInterceptor.class.getPackage().getName());
        pool.importPackage(PseudoServletContext.class.getPackage().getName());
        pool.importPackage(RequestIntegration.class.getPackage().getName());
        pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
        pool.importPackage(File.class.getPackage().getName());
        pool.importPackage(FileInputStream.class.getPackage().getName());
        // Unpooled is named by string like the Micronaut types; wrappedBuffer wraps the given
        // array without copying it, so changes to the arrays built in the write methods would show
        // in the body.
        pool.importPackage("io.netty.buffer.Unpooled");
        
        // Uses the same prefix helper as the request processor, so the request and response
        // classes each get a prefixed interceptor field of the same name but a different type.
        String interceptorName = JavassistNames.withXRebelPrefix("interceptor");
        
		cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext(\"/\", \"/\");", cc));

		// Stays null until __xr__setInjectionManager is called.
		cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));
       
        // xrebel interceptor field
        cc.addField(CtField.make("private HttpServerResponseInterceptor " + interceptorName + " = null;", cc));
        
        // RI
        cc.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", cc));
        
        // simple in interceptor setter
        cc.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerResponseInterceptor i) {   " + interceptorName + " = i; } ", cc));
        // simple in interceptor getter
        cc.addMethod(CtMethod.make("public HttpServerResponseInterceptor getXRebelInterceptor() {   return " + interceptorName + "; } ", cc));

        // injection manager setter
        cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
        		"  __xr__injectionManager = injection;" +
                "}", cc));

        // send file
        cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__sendFile(String fileName) {" +
                "  return (XrHttpServerResponse) this.__xr__sendFile(new File(fileName));" +
                "}", cc));
        
        // Reads the whole file into an array sized by file.length() cast to int, then replaces the
        // body with it. When the file does not exist, the body is left as it was and the response
        // is still returned. The String overload above delegates here. __xr__write follows the
        // same pattern: a null string leaves the body untouched, and any other string is encoded
        // with the platform default charset.
        cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__sendFile(File file) {" +
                "  if (file.exists()) {" +
                "    byte[] bytes = new byte[(int) file.length()];" +
                "    FileInputStream fis = new FileInputStream(file);" +
                "    fis.read(bytes);" +
                "    fis.close();" +
                "    this.body(Unpooled.wrappedBuffer(bytes));" +
                "  }" +
                "  return (XrHttpServerResponse) this;" +
                "}", cc));

        // write
        cc.addMethod(CtMethod.make("public XrHttpServerResponse __xr__write(String string) {" +
        		"    if (string != null) {" +
                "      byte [] bytes = string.getBytes();" +
                "      this.body(Unpooled.wrappedBuffer(bytes));" +
        		"    }" +
        		"    return (XrHttpServerResponse) this;" +
        		"}", cc));
        
        // headers to respond
        cc.addMethod(CtMethod.make("public java.lang.Iterable __xr__headers() {" +
        		"    return (Iterable) this.getHeaders();" +
        		"}", cc));

        // Uses add, so a header already present keeps its earlier values and gains another;
        // setContentType and setContentLength use set and replace the existing value instead.
        cc.addMethod(CtMethod.make("public void setHeader(String key, String value) {" +
                "  this.getHeaders().add(key, value);" +
                "}", cc));
        
        // Delegates to status with a fixed reason phrase and returns the status call's result
        // typed as Object; setStatus below does the same but discards the result.
        cc.addMethod(CtMethod.make("public Object __xr__setStatusCode(int code) {" +
                "  return (Object) this.status(code,\"Set by XRebel\");" +
                "}", cc));

        cc.addMethod(CtMethod.make("public void setStatus(int sc) {" +
                "  this.status(sc,\"Set by XRebel\");" +
                "}", cc));
        
        cc.addMethod(CtMethod.make("public void setContentType(String value) {" +
    		"    this.getHeaders().set(\"Content-Type\", value);" +
        	"}", cc));

        // content length setter
        cc.addMethod(CtMethod.make("public void setContentLength(int value) {" +
        		"  this.getHeaders().set(\"Content-Length\", String.valueOf(value));" +
        		"}", cc));
        
        // adding stub
        cc.addMethod(CtMethod.make("public void setKeepAlive() {}", cc));
	}
}
