/*
 * Instruments a WebLogic connection class with only the inherited constructor and connect hooks,
 * without the writeRequests and getInputStream edits its parent class adds.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class WebLogicConnectInstrumentor extends WebLogicHttpUrlConnectionInstrumentor {

  public WebLogicConnectInstrumentor(boolean remoteEventsEnabled) {
    super(remoteEventsEnabled);
  }

  /**
   * getDeclaredMethod throws NotFoundException if this class does not itself declare connect.
   */
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentConstructors(cc);
    instrumentRequestMethod(pool, cc.getDeclaredMethod("connect"));
  }

}
