/*
 * Adds a path field with a getter and setter to a RESTEasy resource-method class, makes it
 * implement XrHttpMappingAttached, and hooks its invokeOnTarget. The registry hooks call the
 * setter when a path is registered. The code inserted at the start of each invokeOnTarget then
 * hands the invoker to the discovery module once a path has been set.
 */
package com.talnolio.xrebel.reqint.mappings.resteasy;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.resteasy.sdk.XrHttpMappingAttached;

public class ResourceMethodCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addField(CtField.make("private String __xr__pathMapping;", cc));
    cc.addMethod(CtNewMethod.make("public final String __xr__getPathMapping() {"
        + "  return __xr__pathMapping;"
        + "}", cc));
    cc.addMethod(CtNewMethod.make("public final void __xr__setPathMapping(String value) {"
        + "  __xr__pathMapping = value;"
        + "}", cc));

    cc.addInterface(cp.get(XrHttpMappingAttached.class.getName()));

    // Invokers that never received a path skip the call. getDeclaredMethod throws
    // NotFoundException if the class itself declares no invokeOnTarget.
    cc.getDeclaredMethod("invokeOnTarget").insertBefore("{"
        + "  if (__xr__pathMapping != null) {"
        + "    " + RESTEasyMappingDiscoveryModule.class.getName() + ".discoverMapping($0);"
        + "  }"
        + "}");

  }

}
