/*
 * Javassist processor that makes a class's declared innerSetException(Throwable) call
 * getStackTrace() on its argument before the original body runs. Classes without that exact method
 * are left unchanged, because the NotFoundException from the lookup is swallowed.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class FutureTaskSyncInstrumenter extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      CtMethod method = clazz.getDeclaredMethod("innerSetException", new CtClass[] { pool.get("java.lang.Throwable") });
      // In the inserted source, $1 is the first parameter, the Throwable passed to
      // innerSetException.
      method.insertBefore("{" +
          "  $1.getStackTrace();" +
          "}");
    } catch (NotFoundException ex) {
      // ignore, the method does not exist
    }
  }

}
