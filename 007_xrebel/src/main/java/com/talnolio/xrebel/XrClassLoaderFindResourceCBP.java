/*
 * Makes the transformed class loader implement XrClassLoader and adds __xr__findResourceLocally,
 * which delegates to the class's own findResource(name, false). The superclass adds the interface
 * first. CtMethod.make then compiles the method against the class, so a missing
 * findResource(String, boolean) fails with CannotCompileException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;

public class XrClassLoaderFindResourceCBP extends InterfaceAddingCBP {
  public XrClassLoaderFindResourceCBP() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);
    cc.addMethod(CtMethod.make("public java.net.URL __xr__findResourceLocally(String name) {  return findResource(name, false);}", cc));
  }
}
