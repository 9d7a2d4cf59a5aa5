/*
 * Instruments Reactor's Exceptions.throwIfFatal so that it first calls getStackTrace on the
 * Throwable it receives. If the class has no such method, it is left unchanged.
 */
package com.talnolio.xrebel.reqint.netty.reactor;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class ExceptionsCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool pool,
                      final ClassLoader loader,
                      final CtClass cc)
      throws CannotCompileException, NotFoundException {
    CtMethod method;
    try {
      method = cc.getMethod("throwIfFatal", "(Ljava/lang/Throwable;)V");
    } catch (NotFoundException e) {
      return;
    }
    try {
      // If the inserted call fails to compile, the exception is discarded and the method keeps its
      // original body.
      method.insertBefore("((Throwable) $1).getStackTrace();");
    } catch (CannotCompileException e) {
    }
    
  }
}
