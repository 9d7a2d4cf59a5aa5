/*
 * Hooks RootNode.addExpression so that each path expression registered with an invoker is stored
 * on that invoker through the injected setter, where invokeOnTarget later reads it.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class RootNodeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod m;
    try {
      // The core package's ResourceInvoker signature is tried first, then the spi one; if neither
      // exists, the second NotFoundException propagates out of process.
      m = cc.getMethod("addExpression", "(Ljava/lang/String;Lorg/jboss/resteasy/core/ResourceInvoker;)Lorg/jboss/resteasy/core/registry/MethodExpression;");
    } catch (NotFoundException e) {
      // fall back to ResourceInvoker from the spi package
      m = cc.getMethod("addExpression", "(Ljava/lang/String;Lorg/jboss/resteasy/spi/ResourceInvoker;)Lorg/jboss/resteasy/core/registry/MethodExpression;");
    }
    // Here $1 is the path string and $2 the invoker. Invokers not processed by ResourceMethodCBP
    // fail the instanceof check and are left untouched. The code runs before the original body.
    m.insertBefore("{"
        + "  if ($2 instanceof " + XrHttpMappingAttached.class.getName() + ") {"
        + "    ((" + XrHttpMappingAttached.class.getName() + ") $2).__xr__setPathMapping($1);"
        + "  }"
        + "}");
  }

}
