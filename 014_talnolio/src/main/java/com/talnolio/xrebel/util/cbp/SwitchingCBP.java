package com.talnolio.xrebel.util.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Use when you have two CBPs for different scenarios and need to decide per class which one to apply.
 * 
 * If trySuccessAction succeeds for the class, successCBP is applied; if it throws
 * NotFoundException, fallbackCBP is applied.
 */
public abstract class SwitchingCBP extends JavassistClassBytecodeProcessor {
  private final JavassistClassBytecodeProcessor fallbackCBP;
  private final JavassistClassBytecodeProcessor successCBP;

  public SwitchingCBP(JavassistClassBytecodeProcessor fallbackCBP, JavassistClassBytecodeProcessor successCBP) {
    this.fallbackCBP = fallbackCBP;
    this.successCBP = successCBP;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
    throws CannotCompileException, NotFoundException
  {
    if (isSuccess(ctClass)) {
      successCBP.process(cp, cl, ctClass);
    } else {
      fallbackCBP.process(cp, cl, ctClass);
    }
  }

  /**
   * Only NotFoundException selects the fallback; any other exception from trySuccessAction
   * propagates out of process.
   */
  protected boolean isSuccess(CtClass ctClass) {
    try {
      trySuccessAction(ctClass);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * Implementations signal failure only by throwing NotFoundException; returning normally selects
   * successCBP.
   */
  protected abstract void trySuccessAction(CtClass ctClass) throws NotFoundException;
}
