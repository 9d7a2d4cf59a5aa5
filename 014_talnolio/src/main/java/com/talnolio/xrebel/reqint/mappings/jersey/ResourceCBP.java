package com.talnolio.xrebel.reqint.mappings.jersey;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * This adds a public getter for parent to the Resource and ResourceMethod objects.
 */
public class ResourceCBP extends InterfaceAddingCBP {

  ResourceCBP(Class<?> interfaceClass) {
    super(interfaceClass);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws NotFoundException, CannotCompileException {
    // Both Resource and ResourceMethod get a parent getter typed as XrJerseyResource, so the cast
    // relies on parents also being processed Resources.
    String fixedClass = XrJerseyResource.class.getName();
    try {
      clazz.addMethod(CtMethod.make("public " + fixedClass + " __xr__getParent() {"
          + "  return (" + fixedClass + ") this.getParent();"
          + "}", clazz));
    } catch (Exception e) {
      // fall back to a stub so the added interface is still implemented
      clazz.addMethod(CtMethod.make("public " + fixedClass + " __xr__getParent() {"
          + "  return null;"
          + "}", clazz));
    }

    super.process(pool, loader, clazz);
  }

}
