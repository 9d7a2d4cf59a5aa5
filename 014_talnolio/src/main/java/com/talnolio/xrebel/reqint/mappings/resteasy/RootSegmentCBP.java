/*
 * Hooks RootSegment.addPath so that each path registered with an invoker is stored on that invoker
 * through the injected setter.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class RootSegmentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod m;
    try {
      // Tries the core-package signature of addPath first; if the spi-package fallback is also
      // absent, its NotFoundException propagates.
      m = cc.getMethod("addPath", "(Ljava/lang/String;Lorg/jboss/resteasy/core/ResourceInvoker;)V");
    } catch (NotFoundException e) {
      // fall back to ResourceInvoker from the spi package
      m = cc.getMethod("addPath", "(Ljava/lang/String;Lorg/jboss/resteasy/spi/ResourceInvoker;)V");
    }
    // $1 is the path and $2 the invoker. Only invokers that implement XrHttpMappingAttached have
    // their path set.
    m.insertBefore("{"
        + "  if ($2 instanceof " + XrHttpMappingAttached.class.getName() + ") {"
        + "    ((" + XrHttpMappingAttached.class.getName() + ") $2).__xr__setPathMapping($1);"
        + "  }"
        + "}");
  }

}
