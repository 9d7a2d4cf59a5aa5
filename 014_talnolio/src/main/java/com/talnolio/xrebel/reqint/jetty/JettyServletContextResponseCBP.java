/*
 * Makes a servlet context response an HttpServletResponseInterceptorProvider by adding
 * getXRebelInterceptor, which returns the interceptor of the object held in _servletApiResponse.
 * Code that only sees this response, such as an instanceof check on the provider interface, can
 * then reach the interceptor and its injection manager.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.servlet.HttpServletResponseInterceptorProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public class JettyServletContextResponseCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws NotFoundException, CannotCompileException {
    // Both packages are imported so that the injected method can use the short names
    // XrHttpServletResponse and HttpServletResponseInterceptor.
    classPool.importPackage(XrHttpServletResponse.class.getPackage().getName());
    classPool.importPackage(HttpServletResponseInterceptor.class.getPackage().getName());

    cc.addInterface(classPool.get(HttpServletResponseInterceptorProvider.class.getName()));
    // The cast requires _servletApiResponse to implement XrHttpServletResponse at run time;
    // otherwise the call fails with a ClassCastException.
    cc.addMethod(CtMethod.make("public HttpServletResponseInterceptor getXRebelInterceptor() { " +
                               " return ((XrHttpServletResponse)_servletApiResponse).getXRebelInterceptor();" +
                               "}", cc));
  }

}
