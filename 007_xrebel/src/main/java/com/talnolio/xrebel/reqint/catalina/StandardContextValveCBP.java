/*
 * Wraps the context valve's invoke method, and its event method when the class has one, so each
 * request is reported to the request-integration layer. Each handler is copied under a prefixed
 * name and its body replaced by a dispatcher that runs the copy directly when integration has
 * already fired. Otherwise it offers the request as a raw request, which may answer it and end the
 * call, then fires before-request, runs the copy, and fires the finally event even if the copy
 * throws.
 */
package com.talnolio.xrebel.reqint.catalina;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class StandardContextValveCBP extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage("com.talnolio.xrebel.sdk.request");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    
    CtMethod method = clazz.getDeclaredMethod("invoke");
    instrumentHandler(clazz, method);
    // The class may lack an event method, so its absence is ignored; a missing invoke still
    // propagates NotFoundException.
    try {
      method = clazz.getDeclaredMethod("event");
      instrumentHandler(clazz, method);
    } catch (NotFoundException e) {}
  }

  private void instrumentHandler(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
    String newMethodName = JavassistNames.withXRebelPrefix(method.getName());

    // A handled raw request must still return: the empty string yields a bare return for void
    // handlers, while int handlers return the literal 2.
    String rawReturn = "";
    if (CtClass.intType.equals(method.getReturnType())) {
      rawReturn = "2";
    }
    // The copy is taken before setBody replaces the original, so it holds the unmodified code;
    // copying afterwards would copy the dispatcher into itself.
    clazz.addMethod(CtNewMethod.copy(method, newMethodName, clazz, null));
    
    StringBuilder builder = new StringBuilder();
    builder.append("{");
    // When isIntegrationFired reports true, the copy runs with no events so they are not fired
    // twice.
    builder.append("  if (").append(RequestIntegrationHelper.class.getName()).append(".isIntegrationFired()) {");
    builder.append("    return ").append(newMethodName).append("($$);");
    builder.append("  }");
    builder.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
    builder.append("  org.apache.catalina.Context context = (org.apache.catalina.Context)$1.getContext();");
    builder.append("  XrServletContext __sc = context.getServletContext();");
    // Catalina's ApplicationContext is swapped for its facade, so the integration events receive
    // the facade rather than the internal context.
    builder.append("  if (__sc instanceof org.apache.catalina.core.ApplicationContext) { ");
    builder.append("    __sc = ((org.apache.catalina.core.ApplicationContext) __sc).getFacade();");
    builder.append("  } ");
    // The raw check is skipped while the raw-fired flag is set, which StandardHostValveCBP's
    // wrapper does around its own copy, so a request is not offered as raw twice.
    builder.append("  if (!").append(RequestIntegrationHelper.class.getName())
                                 .append(".isRawFired() && __ri.fireRawRequest(__sc, $1, $2)) {");
    builder.append("    return ").append(rawReturn).append(";");
    builder.append("  }");
    builder.append("  __ri.fireBeforeRequest(__sc, $1, ").append(RootMethodDescriber.describeMethod(clazz, method)).append(");");
    builder.append("  try {");
    builder.append("    return ").append(newMethodName).append("($$);");
    builder.append("  }");
    builder.append("  finally {");
    builder.append("    __ri.fireRequestFinally(__sc);");
    builder.append("  }");
    builder.append("}");
    
    method.setBody(builder.toString());
  }
}
