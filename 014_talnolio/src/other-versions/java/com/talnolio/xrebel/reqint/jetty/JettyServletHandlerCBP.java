/*
 * Instruments a Jetty servlet handler whose handle method takes HttpRequest and HttpResponse. The
 * original body is copied into a renamed method with an extra boolean[] flag parameter. At the
 * line of the getHolderEntry call, the copy fires raw-request and before-request events and then
 * sets the flag. handle is then replaced by a wrapper that calls the copy and, in a finally block,
 * fires request-finally only if the flag was set.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.MethodNameResolver;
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.util.NoConflict;

public class JettyServletHandlerCBP extends JavassistClassBytecodeProcessor
{
  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  @Override
  public void process(ClassPool pool, ClassLoader classloader, CtClass button) throws NotFoundException, CannotCompileException
  {
    pool.importPackage("com.talnolio.xrebel.sdk.request");

    CtMethod handleM = button.getDeclaredMethod("handle");
    String signature = handleM.getSignature();
    // The HttpServletRequest signature is left unchanged, and any other signature is only logged.
    if ("(Ljava/lang/String;Ljava/lang/String;Lorg/mortbay/http/HttpRequest;Lorg/mortbay/http/HttpResponse;)V".equals(signature))
      wrapHandleMethod(pool, button, handleM);
    else if (!"(Ljava/lang/String;Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;I)V".equals(signature))
      logger.info(button.getName() + "." + handleM.getName() + "() has unexpected signature: " + signature);
  }

  private void wrapHandleMethod(ClassPool pool, CtClass button, CtMethod handleM) throws CannotCompileException, NotFoundException
  {
    final String handleM_ = NoConflict.name("handle");
    // The copy keeps the original body, because handle itself is rewritten below to delegate to
    // it.
    CtMethod handleM1 = CtNewMethod.copy(handleM, handleM_, button, null);

    final int[] lineHolder = new int[1];

    handleM1.instrument(new ExprEditor()
    {
      @Override
      public void edit(MethodCall m) throws CannotCompileException
      {
        if ("getHolderEntry".equals(m.getMethodName()))
        {
          // Every matching call overwrites this value, so the line of the last one found wins. A
          // value of 0 means there was none.
          lineHolder[0] = m.getLineNumber();
        }
      }
    });

    int line = lineHolder[0];
    if (line == 0)
    {
      logger.info("No getHolderEntry() invocation found in " + button.getName() + "." + handleM1.getName() + "()");
      return;
    }

    handleM1.addParameter(pool.get(boolean[].class.getName()));
    String beforeCalled = NoConflict.name("beforeCalled");

    handleM1.addLocalVariable(beforeCalled, pool.get(boolean[].class.getName()));
    // The added boolean[] is the last parameter, so its index equals the parameter count. Copying
    // it into a local makes it reachable from the code inserted at that line.
    handleM1.insertBefore(beforeCalled + " = $" + handleM1.getParameterTypes().length + ";");

    // If the raw request is handled, the copy returns before the flag is set, so no finally event
    // fires.
    handleM1.insertAt(line,
      "{" +
      "  RequestIntegration __ri = RequestIntegrationFactory.getInstance();" +
      "  XrServletContext __sc = (XrServletContext) getServletContext();" +
      "  boolean __raw = __ri.fireRawRequest(__sc, request, response);" +
      "  if (__raw)" +
      "    return;" +
      "  __ri.fireBeforeRequest(__sc, request, " + MethodNameResolver.resolve(button, handleM1) + ");" +
      "  " + beforeCalled + "[0] = true;" +
      "}");

    button.addMethod(handleM1);

    // Each call gets a fresh flag. request-finally fires only after fireBeforeRequest has run,
    // even when the copy throws.
    handleM.setBody(
      "{" +
      "  boolean[] " + beforeCalled + " = new boolean[1];" +
      "  try {" +
      "    " + handleM_ + "($$, " + beforeCalled + ");" +
      "  }" +
      "  finally {" +
      "    if (" + beforeCalled + "[0]) {" +
      "      XrServletContext __sc = (XrServletContext) getServletContext();" +
      "      RequestIntegrationFactory.getInstance().fireRequestFinally(__sc);" +
      "    }" +
      "  }" +
      "}");
  }
}
