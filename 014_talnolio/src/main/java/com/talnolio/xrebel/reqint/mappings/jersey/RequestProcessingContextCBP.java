/*
 * Gives Jersey's request processing context a __xr__getMatchedResourceLocators method, then runs
 * the superclass processing set up with XrJerseyRequestProcessingContext, so that discoverMapping
 * can read the matched locators.
 */
package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * This adds a public getter for matchedResourceLocators to the RequestProcessingContext object.
 */
public class RequestProcessingContextCBP extends InterfaceAddingCBP {
  private static final Logger logger = LoggerFactory.getLogger("RequestMappings");

  /**
   * Package-private; JerseyMappingDiscoveryModule creates it from the same package.
   */
  RequestProcessingContextCBP() {
    super(XrJerseyRequestProcessingContext.class);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    try {
      // Compiling this fails if the class has no routingContext() or its result lacks
      // getMatchedResourceLocators, and the catch below handles that case.
      clazz.addMethod(CtMethod.make("public java.util.List __xr__getMatchedResourceLocators() {"
          + "  return this.routingContext().getMatchedResourceLocators();"
          + "}", clazz));
    } catch (Exception e) {
      logger.warn("Patching for Jersey mappigns failed.", e);
      // The fallback returns an empty list, so the method still exists and never returns null;
      // discoverMapping then uses only the method's own parents.
      clazz.addMethod(CtMethod.make("public java.util.List __xr__getMatchedResourceLocators() {"
              + "  return java.util.Collections.EMPTY_LIST;"
              + "}", clazz));
    }

    // Runs after one of the two branches has added the method.
    super.process(pool, loader, clazz);
  }

}
