/*
 * Wraps a framework handler's doHandle and handle methods with request-integration events, using a
 * PseudoServletContext field added to the class. Each method is looked up separately, and a
 * missing one is skipped through its NotFoundException, so a class may get zero, one or two
 * wrapped methods. Each wrapped method keeps its original logic in a copy created by MethodCopier,
 * and the replaced body calls that copy.
 */
package com.talnolio.xrebel.reqint.jetty.spark;

import com.talnolio.xrebel.MethodCopier;
import com.talnolio.xrebel.MethodRefs;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;

public class HandlerCBP extends AbstractBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // The handler method may be named "doHandle" or "handle", so both are tried

    String contextClassName = PseudoServletContext.class.getName();
    
    // One context field per instance is shared by both wrapped methods.
    cc.addField(CtField.make(contextClassName + " __xr__context = new " + contextClassName + "(\"/\", \"/\");", cc));
    
    try {
      CtMethod handleMethod = cc.getDeclaredMethod("doHandle");

      wrapHandleMethod(handleMethod);
    } catch(NotFoundException e) {
      // Was not found, don't need to add anything in such case
    }
    
    try {
      CtMethod handleMethod = cc.getDeclaredMethod("handle");
      
      wrapHandleMethod(handleMethod);
    } catch(NotFoundException e) {
      // Was not found, don't need to add anything in such case
    }
  }

  /**
   * Follows the same raw, before and finally pattern as ServerCBP, but replaces the whole method
   * body rather than a call site. Here $2, $3 and $4 are the wrapped method's own parameters. The
   * copy is made before setBody, so it keeps the original body, and its generated name is used for
   * the delegating call.
   */
  private void wrapHandleMethod(CtMethod handleMethod) throws CannotCompileException {
    CtMethod copy = MethodCopier.copyMethod(handleMethod);
    handleMethod.setBody("{"
            + "  " + RequestIntegration.class.getName() + " __xr__ri = " + RequestIntegrationFactory.class.getName() + ".getInstance();"
            + "  boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, $3, $4);"
            + "  if (__xr__raw) {"
            + "    $2.setHandled(true);"
            + "  } else {"
            + "    try {"
            + "      __xr__ri.fireBeforeRequest(__xr__context, $3, " + MethodRefs.methodRef(handleMethod) + ");"
            + "      " + copy.getName() + "($$);"
            + "    } finally {"
            + "      __xr__ri.fireRequestFinally(__xr__context);"
            + "    }"
            + "  }"
            + "}");
  }

}
