/*
 * Works like XrClassLoaderFindResourceCBP, but the added __xr__findResourceLocally delegates to
 * the class's getResourceLocally(name). The superclass adds the XrClassLoader interface before the
 * method. Compiling the method fails with CannotCompileException when the class has no matching
 * getResourceLocally.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;

public class XrClassLoaderLocalResourceCBP extends InterfaceAddingCBP {
  
  public XrClassLoaderLocalResourceCBP() {
    super(XrClassLoader.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);
    cc.addMethod(CtMethod.make("public java.net.URL __xr__findResourceLocally(String name) {  return getResourceLocally(name);}", cc));
  }

}
