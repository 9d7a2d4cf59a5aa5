package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

/**
 * Wraps the execute methods of a driver operation, so the collector sees the operation's result
 * (a bulk write result) on return.
 */
public class ExecuteMethodProcessor extends MethodWrapperProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Methods are matched by the single name "execute".
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{"execute"}));
  }
}
