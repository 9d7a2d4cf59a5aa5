package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.vertx.XrHttpServerRequestSetContent;
import com.talnolio.xrebel.util.JavassistUtil;

/**
 * Hands the body that a routing context is given (by Vert.x Web's BodyHandler) on to its request,
 * so the patched request's getReader reads it as on a servlet request. A class without a
 * setBody(Buffer) body (an interface) is left unchanged; a wrapper that passes setBody on sets the
 * same bytes again.
 */
public class RoutingContextImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod setBody = JavassistUtil.getDeclaredMethod(cc, "setBody", "io.vertx.core.buffer.Buffer");
    // An absent method or an abstract one has no body to insert code into.
    if (setBody == null || Modifier.isAbstract(setBody.getModifiers())) {
      return;
    }
    // The full name is used because the inserted source is compiled without imports.
    String setContent = XrHttpServerRequestSetContent.class.getName();
    // The code runs only when setBody returns normally. $1 is the Buffer argument. A null body, or
    // a request that does not implement the interface, is skipped.
    setBody.insertAfter("if ($1 != null && request() instanceof " + setContent + ") {" +
        "  ((" + setContent + ") request()).setContent($1.getBytes());" +
        "}");
  }
}
