/*
 * Rewrites a servlet invocation class so that its service(ServletRequest, ServletResponse) reports
 * each top-level request to the request integration. process picks the context field: _application
 * if the class declares it, else _webApp. It adds a static ThreadLocal flag. It then either copies
 * an existing service method to __xr__service, or adds an empty one whose wrapper delegates to
 * super.service. The new body sends nested calls straight on and offers the request raw. It fires
 * the before event under the web application's class loader, runs the original with the flag set,
 * and then fires the finally event.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xrebel.RootMethodDescriber;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class InvocationCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    String context = "_webApp";
    try {
      // The field lookup exists only to throw NotFoundException: success keeps _application, and
      // failure falls back to _webApp.
      context = "_application";
      ctClass.getDeclaredField(context);
    } catch(NotFoundException e) {
      // fall back to the _webApp field
      context = "_webApp";
    }

    // The flag is static, so it covers every instance of this class on the current thread. The
    // generated code reads it only when the SubInvocation class is absent.
    ctClass.addField(CtField.make("private static final ThreadLocal __xr__invoking = new ThreadLocal();", ctClass));

    CtMethod m = null;
    String backupServiceMethodName = "super.service";
    try {
      m = ctClass.getDeclaredMethod("service", pool.get(new String[]{
        "javax.servlet.ServletRequest", 
        "javax.servlet.ServletResponse",
      }));
      // keep a copy of the original service method to delegate to
      backupServiceMethodName = "__xr__" + m.getName();
      // The copy keeps the original bytecode, because setBody below replaces the body of m itself.
      ctClass.addMethod(CtNewMethod.copy(m, backupServiceMethodName, ctClass, null));
    } catch(NotFoundException e) {
      // no own service method: add one that delegates to super.service
      m = CtNewMethod.make(
        "public void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) {}",
        ctClass
      );
      // This empty body is replaced below, and the delegate name stays "super.service", so the
      // wrapper calls the inherited implementation.
      ctClass.addMethod(m);
    }

    // getOrNull reports whether the pool can see SubInvocation. If it can, nested dispatches are
    // recognised by type rather than by the thread flag.
    boolean hasSubInvocation = pool.getOrNull("com.caucho.server.dispatch.SubInvocation") != null;
    String subresourceCheck = "";
    if (hasSubInvocation) {
      // sub-invocations go straight to the original method
      subresourceCheck =
        "  if ($0 instanceof com.caucho.server.dispatch.SubInvocation) {" +
        "    " + backupServiceMethodName + "($$);" +
        "    return;" +
        "  }";
    } else {
      // nested invocations on the same thread go straight to the original method
      subresourceCheck =
        "  if (__xr__invoking.get() != null) {" +
        "    " + backupServiceMethodName + "($$);" +
        "    return;" +
        "  }";
    }

    // The context field is cast to XrServletContext. The class loader is set to the application's
    // loader only around each event and is restored after it, so the original service runs with
    // the thread's existing loader. The flag is cleared before the finally event, and that event
    // fires even if the original throws.
    String body =
      "{" +
      subresourceCheck +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  XrServletContext __sc = (XrServletContext) " + context + ";" +
      "  if (__ri.fireRawRequest(__sc, $1, $2))" +
      "    return;" + 
      "  Thread thread = Thread.currentThread();" +
      "  ClassLoader oldCL = thread.getContextClassLoader();" + 
      "  ClassLoader cl = " + context + ".getClassLoader();" +
      "  try {" +
      "    thread.setContextClassLoader(cl);" +
      "    __ri.fireBeforeRequest(__sc, $1, " + RootMethodDescriber.describeMethod(ctClass, m) + ");" +
      "  }" +
      "  finally {" +
      "    thread.setContextClassLoader(oldCL);" +
      "  }" +
      "  try {" +
      "    __xr__invoking.set(Boolean.TRUE);" +
      "    " + backupServiceMethodName + "($1, $2);" +
      "  }" +
      "  finally {" +
      "    __xr__invoking.set(null);" +
      "    try {" +
      "      thread.setContextClassLoader(cl);" +
      "      __ri.fireRequestFinally(__sc);" +
      "    }" +
      "    finally {" +
      "      thread.setContextClassLoader(oldCL);" +
      "    }" +
      "  }" +
      "}";

    m.setBody(body);
  }

}
