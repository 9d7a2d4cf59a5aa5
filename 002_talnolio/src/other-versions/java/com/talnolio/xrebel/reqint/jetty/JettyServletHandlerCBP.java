/*
 * Instruments a servlet handler's handle method so that request-integration events fire around
 * dispatch. process checks the method's JVM signature and instruments only the legacy
 * org.mortbay.http form; the HttpServletRequest form is left unchanged without logging, and any
 * other signature is logged. Instrumentation copies handle under a unique name and adds a
 * boolean[] flag parameter to the copy. It injects the raw and before-request calls at the line of
 * the getHolderEntry call. The original body is replaced by a call to the copy inside try/finally,
 * which fires the finally event only if the flag was set.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.MethodCopier;
import com.talnolio.xrebel.MethodRefs;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class JettyServletHandlerCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws NotFoundException, CannotCompileException {
    // The "handle" method is expected to invoke "getHolderEntry".
    // The beforeRequest call is injected at the line of that "getHolderEntry" call.

    pool.importPackage("com.talnolio.xrebel.sdk.request");
    final CtMethod method = cc.getDeclaredMethod("handle");
    final String signature = method.getSignature();

    if ("(Ljava/lang/String;Ljava/lang/String;Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)V".equals(signature)) {
      // legacy org.mortbay.http signature of the handle method
      instrumentHandle(pool, cc, method);
    } else if (!"(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V".equals(signature)) {
      LoggerFactory.getInstance().info(cc.getName() + "." + method.getName() + "() has unexpected signature: " + signature);
    }
  }

  /**
   * Edits a copy rather than the original so that the original body can become a thin try/finally
   * wrapper that calls the copy.
   */
  private void instrumentHandle(ClassPool pool, CtClass cc, CtMethod method) throws CannotCompileException, NotFoundException {
    String handleMethodName = MethodCopier.uniqueName("handle");
    CtMethod copy = CtNewMethod.copy(method, handleMethodName, cc, null);

    // Find the line of the "getHolderEntry" call, where the "beforeRequest" call is injected.
    final int[] lineHolder = new int[1];
    // Visits every method call in the copy; if getHolderEntry is called more than once, the last
    // visited call's line wins. The one-element array lets the anonymous editor write a result
    // back to this method.
    copy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getHolderEntry".equals(m.getMethodName())) {
          lineHolder[0] = m.getLineNumber();
        }
      }
    });
    int lineNumber = lineHolder[0];
    // Zero means no getHolderEntry call was found; returning here leaves the class unmodified,
    // because the copy has not been added yet.
    if (lineNumber == 0) {
      LoggerFactory.getInstance().info("No getHolderEntry() invocation found in " + cc.getName() + "." + copy.getName() + "()");
      return;
    }

    // The flag is appended as the last parameter, so its index equals the new parameter count. For
    // the four-argument legacy handle, that is five, and the inserted line becomes "beforeCalled =
    // $5;".
    copy.addParameter(pool.get(boolean[].class.getName()));
    String beforeCalledVar = MethodCopier.uniqueName("beforeCalled");
    copy.addLocalVariable(beforeCalledVar, pool.get(boolean[].class.getName()));
    // store the added flag parameter in the local variable
    copy.insertBefore(beforeCalledVar + " = $" + copy.getParameterTypes().length + ";");

    // If fireRawRequest returns true, the copy returns before the flag is set, so no finally event
    // fires. The flag is set only after fireBeforeRequest has run, which pairs every finally event
    // with a before event.
    copy.insertAt(lineNumber, "{"
        + "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();"
        + "  XrServletContext __sc = (XrServletContext) getServletContext();"
        + "  boolean __raw = __ri.fireRawRequest(__sc, request, response);"
        + "  if (__raw)"
        + "    return;"
        + "  __ri.fireBeforeRequest(__sc, request, " + MethodRefs.classMethodRef(cc, copy) + ");"
        + "  " + beforeCalledVar + "[0] = true;"
        + "}"
    );
    // The copy is added only after all edits, once the line-number check has passed.
    cc.addMethod(copy);

    // $$ forwards the original arguments, followed by the flag array. Because the array is passed
    // by reference, the copy's write to element 0 is visible in the finally block, even when the
    // copy throws.
    method.setBody("{"
        + "  boolean[] " + beforeCalledVar + " = new boolean[1];"
        + "  try {"
        + "    " + handleMethodName + "($$, " + beforeCalledVar + ");"
        + "  }"
        + "  finally {"
        + "    if (" + beforeCalledVar + "[0]) {"
        + "      XrServletContext __sc = (XrServletContext) getServletContext();"
        + "      RequestIntegrationFactory.getInstance().fireRequestFinally(__sc);"
        + "    }"
        + "  }"
        + "}"
    );
  }
}
