/*
 * Instruments Micronaut's abstract route match so that a String returned by a route's execute call
 * can be rewritten by an XRebel injection manager. It adds a pseudo context, a RequestIntegration
 * instance and an injection manager field with its setter, and marks the class as a
 * RebelOutputStream. It then keeps the original execute body under a copied name and replaces
 * execute with a wrapper that calls the copy and post-processes the result.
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
import com.talnolio.xrebel.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.JavassistNames;

public class RouteMatchCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
        pool.importPackage(RebelOutputStream.class.getPackage().getName());
        pool.importPackage(InjectionManager.class.getPackage().getName());
        pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
        pool.importPackage(PseudoServletContext.class.getPackage().getName());
        pool.importPackage("io.micronaut.http.server.netty.NettyHttpResponseFactory");
        pool.importPackage("io.micronaut.http.netty.NettyMutableHttpResponse");
        pool.importPackage("io.micronaut.http.HttpResponse");

        cc.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext();", cc));
        cc.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", cc));
        cc.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", cc));

        // injection manager setter
        cc.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
                "  __xr__injectionManager = injection;" +
                "}", cc));


        cc.addInterface(pool.get(RebelOutputStream.class.getName()));
        final CtMethod executeMethod = cc.getDeclaredMethod("execute");
        // The copy is made before setBody, so it keeps the original code; the new body calls it
        // with $$, which passes every original argument through unchanged.
        final CtMethod copiedMethod = JavassistNames.copyMethod(executeMethod);

        // Only a String result is rewritten, and only once a manager has been set. For "abc", the
        // manager's write gets its three chars with offset 0 and length 3, and a null result from
        // write returns the original string. Any other result type passes through untouched.
        executeMethod.setBody("{" +
                "  Object response = " + copiedMethod.getName() + "($$);" +
                "  if (__xr__injectionManager != null) {" +
                "    if (response instanceof String) {" +
                "      char[] b = __xr__injectionManager.write(((String) response).toCharArray(), 0, ((String) response).length());" +
                "      if (b != null) {" +
                "        return new String(b);" +
                "      } else {" +
                "        return response;" +
                "      }" +
                "    }" +
                "  }" +
                "   return response;" +
                "}"
        );

    }
}
