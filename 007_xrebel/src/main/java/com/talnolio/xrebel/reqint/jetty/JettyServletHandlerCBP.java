/*
 * Instruments the org.mortbay ServletHandler so that requests dispatched through its handle method
 * raise request-integration events. handle is copied under a prefixed name with an extra boolean[]
 * parameter. At the line of its getHolderEntry() call, the copy fires the raw-request and
 * before-request events and then sets that flag. handle's own body is replaced so that it calls
 * the copy and fires the finally event only if the flag was set. The servlet-typed handle
 * signature is left untouched, and unknown signatures are logged without changes.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.RootMethodDescriber;

public class JettyServletHandlerCBP extends AbstractBytecodeTransformer {
  private static final Logger log = LoggerFactory.getLogger("XRebel");

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    classPool.importPackage("com.talnolio.xrebel.sdk.request");
    // Without parameter types this returns one method named handle. The signature check then
    // decides whether it is the signature to instrument.
    CtMethod handle = ctClass.getDeclaredMethod("handle");
    String signature = handle.getSignature();
    if ("(Ljava/lang/String;Ljava/lang/String;Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)V".equals(signature)) {
      instrumentHandle(classPool, ctClass, handle);
    }
    else if ("(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V".equals(signature)) {
      // expected signature, nothing to instrument here
    }
    else {
      log.info(ctClass.getName() + "." + handle.getName() + "() has unexpected signature: " + signature);
    }
  }

  private void instrumentHandle(ClassPool classPool, CtClass ctClass, CtMethod handle) throws CannotCompileException, NotFoundException {
    String origHandleName = JavassistNames.withXRebelPrefix("handle");
    CtMethod origHandle = CtNewMethod.copy(handle, origHandleName, ctClass, null);
    // the before-request code is inserted at the line of the getHolderEntry() call
    final int[] line = new int[1];
    // The editor records the line of a getHolderEntry call; with several calls, the last one
    // visited wins. The one-element array lets the anonymous class hand the result back, and 0
    // remains when no call exists.
    origHandle.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getHolderEntry".equals(m.getMethodName())) {
          line[0] = m.getLineNumber();
        }
      }
    });
    int insertAt = line[0];
    // With no insertion point the class is left fully unmodified: the copy is never added and
    // handle keeps its body.
    if (insertAt == 0) {
      log.info("No getHolderEntry() invocation found in " + ctClass.getName() + "." + origHandle.getName() + "()");
      return;
    }
    // The appended boolean[] is a one-element out-parameter. The copy sets element 0 once the
    // before-request event has fired, and the wrapper reads it in its finally block.
    origHandle.addParameter(classPool.get(boolean[].class.getName()));
    String beforeCalled = JavassistNames.withXRebelPrefix("beforeCalled");
    // The flag is mirrored into a named local because the code inserted at the getHolderEntry line
    // refers to it by name. The last parameter's index equals the new parameter count, e.g. $5 for
    // four original parameters plus the flag.
    origHandle.addLocalVariable(beforeCalled, classPool.get(boolean[].class.getName()));
    origHandle.insertBefore(beforeCalled + " = $" + origHandle.getParameterTypes().length + ";");
    StringBuilder code = new StringBuilder("{");
    code.append("  RequestIntegration __ri = RequestIntegrationFactory.getInstance();");
    code.append("  XrServletContext __sc = (XrServletContext) getServletContext();");
    code.append("  boolean __raw = __ri.fireRawRequest(__sc, request, response);");
    // A raw request returns before the flag is set, so the wrapper does not fire the finally event
    // for it.
    code.append("  if (__raw)");
    code.append("    return;");
    code.append("  __ri.fireBeforeRequest(__sc, request, " + RootMethodDescriber.describeMethod(ctClass, origHandle) + ");");
    code.append("  " + beforeCalled + "[0] = true;");
    code.append("}");
    origHandle.insertAt(insertAt, code.toString());
    // The copy is added only after all its edits, so the class gains a method whose parameter list
    // already includes the flag.
    ctClass.addMethod(origHandle);
    // set handle.body
    code = new StringBuilder("{");
    // Each call gets a fresh flag. If the copy throws or returns before reaching getHolderEntry,
    // the flag stays false and no unpaired finally event fires.
    code.append("  boolean[] " + beforeCalled + " = new boolean[1];");
    code.append("  try {");
    // $$ forwards handle's own arguments, and the flag array is appended as the extra last
    // argument.
    code.append("    " + origHandleName + "($$, " + beforeCalled + ");");
    code.append("  }");
    code.append("  finally {");
    code.append("    if (" + beforeCalled + "[0]) {");
    code.append("      XrServletContext __sc = (XrServletContext) getServletContext();");
    code.append("      RequestIntegrationFactory.getInstance().fireRequestFinally(__sc);");
    code.append("    }");
    code.append("  }");
    code.append("}");
    handle.setBody(code.toString());
  }
}
