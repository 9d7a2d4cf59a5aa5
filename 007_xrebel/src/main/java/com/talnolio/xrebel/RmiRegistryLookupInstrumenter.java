/*
 * Wraps the lookup method of the registry stub so that each lookup is timed and reported to the
 * RMI collector with the requested name, the stub's ref, and the returned remote object or the
 * thrown exception.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.rmi.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RmiRegistryLookupInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass implementingClass) throws CannotCompileException, NotFoundException {
    // Lets the new body use Stopwatch without its package name.
    classPool.importPackage(Stopwatch.class.getPackage().getName());

    CtMethod l = implementingClass.getDeclaredMethod("lookup");
    CtMethod pl = JavassistNames.copyMethod(l);                   // holds the original lookup() body

    // $1 is the requested name. ret stays null on failure, so the failure report carries no
    // object, and a successful lookup returns the copy's result unchanged. ref must be a field
    // visible in the stub.
    l.setBody("" +
      "{" +
      "  Stopwatch __xr__stopwatch = new Stopwatch();" +
      "  java.rmi.Remote ret = null;" +
      "  try {" +
      "    ret = " + pl.getName() +"($$);" +
      "  } catch(Exception e) {" +
      "    e.getStackTrace();" +
      "    " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectLookup($1, ref, null, __xr__stopwatch.stop(), e);" +
      "    " + Rethrower.class.getName() + ".rethrow(e);" +
      "  }" +
      "  " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectLookup($1, ref, ret, __xr__stopwatch.stop(), null);" +
      "  return ret;" +
      "}");
  }
}
