/*
 * Rewrites a class's setException(Throwable) so that its first action is to call getStackTrace on
 * the argument, which makes the throwable build its stack trace array at that moment. Classes
 * without that method are left untouched, because the NotFoundException is swallowed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FutureTaskSetExceptionProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try {
      CtMethod setException = ctClass.getDeclaredMethod("setException", new CtClass[] { cp.get("java.lang.Throwable") });
      setException.insertBefore("{"
          + "  $1.getStackTrace();"
          + "}"
      );
    }
    catch (NotFoundException e){
    }
  }
}
