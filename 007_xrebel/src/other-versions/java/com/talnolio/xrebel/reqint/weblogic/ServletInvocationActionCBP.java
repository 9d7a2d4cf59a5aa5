/*
 * Wraps the request-dispatching method of a servlet invocation class so that request-integration
 * events fire around it. It prefers doIt when the class declares it and otherwise falls back to
 * run. In both cases the original body is copied under a prefixed name. The new body fires the
 * raw-request event and returns null when that event reports true. Otherwise it fires the
 * before-request event, calls the copy, and fires the finally event however the copy exits.
 */
package com.talnolio.xrebel.reqint.weblogic;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class ServletInvocationActionCBP extends AbstractBytecodeTransformer {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc)
      throws CannotCompileException, NotFoundException
  {
    cp.importPackage("com.talnolio.xrebel.sdk.request");
    cp.importPackage("com.talnolio.xrebel.sdk.servlet");

    CtMethod doIt = null;

    // The lookup for doIt must not fail, because the absence of doIt is what selects the run-based
    // branch below.
    try {
      doIt = cc.getDeclaredMethod("doIt");
    } catch (NotFoundException e) {
    }

    if (doIt != null) {
      String originalName = JavassistNames.withXRebelPrefix(doIt.getName());
      cc.addMethod(CtNewMethod.copy(doIt, originalName, cc, null));
      // In this form the servlet context comes from $1.getContext(), and the request and response
      // are the second and third arguments.
      doIt.setBody("{" +
          "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          "  XrServletContext __sc = (XrServletContext) $1.getContext();" +
          "  boolean __raw = __ri.fireRawRequest(__sc, $2, $3);" +
          "  if (__raw)" +
          "    return null;" +
          "  __ri.fireBeforeRequest(__sc, $2, " + RootMethodDescriber.describeMethod(cc, doIt) + ");" +
          "  try {" +
          "    return " + originalName + "($$);" +
          "  }" +
          "  finally {" +
          "    __ri.fireRequestFinally(__sc);" +
          "  }" +
          "}");
    }
    else {
      // run is required in this branch: if it is missing, NotFoundException propagates out of
      // process.
      CtMethod runMethod = cc.getDeclaredMethod("run");

      String contextGetter = null;
      // When the class declares a context field, the servlet context is reached through that
      // field's security context. Otherwise the enclosing-instance field this$0 is cast to
      // XrServletContext instead.
      try {
        cc.getDeclaredField("context");
        contextGetter = "$0.context.getSecurityContext().getServletContext()";
      } catch (NotFoundException e) {
        contextGetter = "this$0";
      }

      String originalName = JavassistNames.withXRebelPrefix(runMethod.getName());
      cc.addMethod(CtNewMethod.copy(runMethod, originalName, cc, null));
      // req and rsp are referenced by name, so the class must expose members with those names for
      // this body to compile. The copy's result is returned unchanged, including when it is a
      // Throwable.
      runMethod.setBody("{" +
          "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
          "  XrServletContext __sc = (XrServletContext) " + contextGetter + ";" +
          "  boolean __raw = __ri.fireRawRequest(__sc, req, rsp);" +
          "  if (__raw)" +
          "    return null;" +
          "  __ri.fireBeforeRequest(__sc, req, " + RootMethodDescriber.describeMethod(cc, runMethod) + ");" +
          "  try {" +
          "    Object o = " + originalName + "($$);" +
          "    if (o instanceof Throwable) {" +
          "      ((Throwable)o).getStackTrace();" +
          "    }" +
          "    return o;" +
          "  }" +
          "  finally {" +
          "    __ri.fireRequestFinally(__sc);" +
          "  }" +
          "}");
    }
  }
}
