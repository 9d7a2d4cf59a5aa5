/*
 * Overrides the parent's process to patch only the constructors and connect of the secure WebLogic
 * connection class, so writeRequests and getInputStream are not patched here.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class WeblogicHttpSecureInstrumentor extends WeblogicHttpInstrumentor {

  public WeblogicHttpSecureInstrumentor(boolean remoteEnabled) {
    super(remoteEnabled);
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) 
    throws CannotCompileException, NotFoundException 
  {
    instrumentConstructors(cc);
    instrumentRequestMethod(pool, cc.getDeclaredMethod("connect"));
  }
}
