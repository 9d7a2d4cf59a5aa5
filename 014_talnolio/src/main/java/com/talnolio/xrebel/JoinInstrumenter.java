package com.talnolio.xrebel;

import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Calls {AsyncSinks.createJoinPoint($0);} before join executes.
 */
public class JoinInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws CannotCompileException {
    // With extendedThreadJoin, both join() and join(long, int) are instrumented. Otherwise only
    // join(long) is.
    if (FeatureFlags.extendedThreadJoin) {
      insertJoinPoint(cc);
      insertJoinPoint(cc, CtClass.longType, CtClass.intType);
    } else {
      insertJoinPoint(cc, CtClass.longType);
    }
  }

  private void insertJoinPoint(CtClass cc, CtClass... parameterTypes) throws CannotCompileException {
    try {
      // getDeclaredMethod finds only methods declared by this class, so an inherited join is not
      // instrumented here.
      CtMethod m = cc.getDeclaredMethod("join", parameterTypes);
      // $0 is the receiver the join was called on, so the join point is tied to that object.
      m.insertBefore("{" + AsyncSinks.class.getName() + ".createJoinPoint($0);}");
    } catch (NotFoundException e) {
      // no such join method, nothing to instrument
    }
  }

}
