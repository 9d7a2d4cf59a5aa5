/*
 * Gives a delegating print writer the RebelWriter interface. The base processor adds the
 * interface, and this class adds __xr__setInjectionManager, which forwards the manager to the
 * servletPrintWriter field so that the wrapped writer performs the injection.
 */
package com.talnolio.xrebel.reqint.undertow;

import com.talnolio.xrebel.AddInterfaceProcessor;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.http.RebelWriter;

public class ServletPrintWriterDelegateCBP extends AddInterfaceProcessor {
  
  public ServletPrintWriterDelegateCBP() {
    super(RebelWriter.class.getName(), true);
  }
  
  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The import comes before the method is compiled so that its source can name InjectionManager
    // and RebelWriter unqualified.
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    super.addInterface(pool, ctClass);
    // The cast needs the object in servletPrintWriter to implement RebelWriter at run time;
    // otherwise it throws ClassCastException.
    ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" + 
        "  ((RebelWriter)servletPrintWriter).__xr__setInjectionManager(injection);" +
        "}", ctClass));
  }
}
