/*
 * Makes a processed class loader implement XrClassLoader through InterfaceAddingCBP. It then adds
 * __xr__findResourceLocally, which forwards to the class's own findResource(name, false).
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;

public class XrClassLoaderCBP extends InterfaceAddingCBP {
  public XrClassLoaderCBP() {
    // The true flag is passed through unchanged to InterfaceAddingCBP.
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(classPool, ctClass);
    // The generated source calls findResource with a boolean second argument. Compiling it throws
    // CannotCompileException unless the processed class declares or inherits such a method.
    ctClass.addMethod(CtMethod.make(
              "public java.net.URL __xr__findResourceLocally(String name) {" +
              "  return findResource(name, false);" +
              "}",
                ctClass));
  }
}
