/*
 * Reuses the parent's sendContent rewrite by overriding both hooks. Names resolve against
 * org.mortbay packages, and the manager field is placed on AbstractGenerator$Output, which is also
 * made to implement RebelOutputStream.
 */
package com.talnolio.xrebel.reqint.jetty;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

public class Jetty6HttpConnectionOutputCBP extends HttpConnectionOutputCBP {

  @Override
  protected void importJettyPackages(ClassPool pool) {
    pool.importPackage("org.mortbay.jetty");
    pool.importPackage("org.mortbay.io");
  }

  @Override
  protected void addInjectionManagerField(ClassPool pool) throws NotFoundException, CannotCompileException {
    // Imported so that the short InjectionManager type name in the field source below resolves.
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    // This is a nested class, so the pool is asked for its binary name containing $.
    final CtClass outputClass = pool.get("org.mortbay.jetty.AbstractGenerator$Output");
    // make it implement RebelOutputStream
    CtClass outputStreamClass = pool.get(RebelOutputStream.class.getName());
    outputClass.addInterface(outputStreamClass);
    // add the injection manager field
    CtField field = CtField.make("protected InjectionManager __xr__injectionManager = null;", outputClass);
    outputClass.addField(field);
  }
}
