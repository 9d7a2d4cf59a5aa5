/*
 * Wraps handleRequest of a cached servlet wrapper so that request-integration events fire around
 * each request. While the before-request and finally events run, the web application's class
 * loader is set as the thread context loader. The original method is copied under a prefixed name,
 * and the presence of that copy also marks the class as already processed.
 */
package com.talnolio.xrebel.reqint.websphere;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class CacheServletWrapperCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod handleRequest = cc.getDeclaredMethod("handleRequest");

    String originalName = JavassistNames.withXRebelPrefix(handleRequest.getName());
    // already instrumented
    try {
      // If the prefixed copy already exists, returning avoids adding a duplicate method and
      // wrapping the wrapper a second time.
      cc.getDeclaredMethod(originalName);
      return;
    } catch (NotFoundException e) {
    }

    cp.importPackage("com.talnolio.xrebel.sdk.request");
    cp.importPackage("com.talnolio.xrebel.sdk.servlet");


    // ThreadContextHelper is imported from whichever of two packages the pool can resolve, so the
    // injected body compiles against either layout.
    if (cp.getOrNull("com.ibm.ws.webcontainer.util.ThreadContextHelper") != null)
      cp.importPackage("com.ibm.ws.webcontainer.util");
    else
      cp.importPackage("com.ibm.wsspi.webcontainer.util");


    cc.addMethod(CtNewMethod.copy(handleRequest, originalName, cc, null));
    // A true raw-request result returns before the original runs. When webapp has no loader, oldCL
    // is cleared, so neither finally block changes the thread's loader. The loader switch is
    // undone before the copy is called and reapplied around fireRequestFinally, so the original
    // runs under the caller's loader.
    handleRequest.setBody(
        "{" +
        "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
        "  XrServletContext __sc = (XrServletContext) webapp;" +
        "  if (__ri.fireRawRequest(__sc, $1, $2))" +
        "    return;" +
        "  ClassLoader oldCL = Thread.currentThread().getContextClassLoader();" +
        "  ClassLoader cl = webapp.getClassLoader();" +
        "  if (cl == null)" +
        "    oldCL = null;" +
        "  try {" +
        "    if (cl != null)" +
        "      ThreadContextHelper.setClassLoader(cl);" +
        "  __ri.fireBeforeRequest(__sc, $1, " + RootMethodDescriber.describeMethod(cc, handleRequest) + ");" +
        "  }" +
        "  finally {" +
        "    if (oldCL != null)" +
        "      ThreadContextHelper.setClassLoader(oldCL);" +
        "  }" +
        "  try {" +
        "    return " + originalName + "($$);" +
        "  }" +
        "  finally {" +
        "    try {" +
        "      if (cl != null)" +
        "        ThreadContextHelper.setClassLoader(cl);" +
        "    __ri.fireRequestFinally(__sc);" +
        "    }" +
        "    finally {" +
        "      if (oldCL != null)" +
        "        ThreadContextHelper.setClassLoader(oldCL);" +
        "    }" +
        "  }" +
        "}");
  }
}
