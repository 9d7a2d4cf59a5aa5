/*
 * Runs the superclass step for XrClassLoader, then adds __xr__findResourceLocally, which returns
 * the processed class's findResource(name, false). The source is compiled against ctClass, so a
 * class lacking a findResource(String, boolean) makes CtMethod.make throw CannotCompileException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes the processed class loader implement XrClassLoader.
 */
public class XrClassLoaderInterfaceCBP extends InterfaceAddingCBP {

  public XrClassLoaderInterfaceCBP() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, ctClass);

    CtMethod loadResourceLocallyMethod = CtMethod.make(
        "public java.net.URL __xr__findResourceLocally(String name) {"
      + "  return findResource(name, false);"
      + "}", ctClass);
    ctClass.addMethod(loadResourceLocallyMethod);
  }
}
