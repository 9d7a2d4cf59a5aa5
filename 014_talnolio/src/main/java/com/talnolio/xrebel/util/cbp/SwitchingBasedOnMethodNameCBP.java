/*
 * Chooses between two processors for each class: SwitchingCBP applies successCBP when the probe
 * below finds a method named methodName declared in the class itself, and fallbackCBP otherwise.
 */
package com.talnolio.xrebel.util.cbp;

import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Applies successCBP when the class declares a method named methodName.
 * In all other cases applies fallbackCBP.
 */
public class SwitchingBasedOnMethodNameCBP extends SwitchingCBP {
  private final String methodName;

  public SwitchingBasedOnMethodNameCBP(JavassistClassBytecodeProcessor fallbackCBP,
                                       JavassistClassBytecodeProcessor successCBP,
                                       String methodName)
  {
    super(fallbackCBP, successCBP);
    this.methodName = methodName;
  }

  @Override
  protected void trySuccessAction(CtClass ctClass) throws NotFoundException {
    // Javassist throws NotFoundException when no such method is declared; the returned method is
    // not used.
    ctClass.getDeclaredMethod(methodName);
  }
}
