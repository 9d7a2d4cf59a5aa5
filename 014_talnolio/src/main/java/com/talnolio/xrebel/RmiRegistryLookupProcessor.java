/*
 * Rewrites the registry stub's lookup method so that each call is timed and reported to
 * RMICollector. The new body delegates to the method copy made by JavassistNames.copyMethod and
 * runs it under a Stopwatch. It reports the name, the stub's ref, the result or exception, and the
 * elapsed time, then returns the result or rethrows.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.rmi.sdk.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.JavassistNames;

public class RmiRegistryLookupProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Lets the injected source refer to Stopwatch by its simple name.
    pool.importPackage(Stopwatch.class.getPackage().getName());

    CtMethod method = clazz.getDeclaredMethod("lookup");

    CtMethod copy = JavassistNames.copyMethod(method);

    // In Javassist source, $$ passes all original arguments and $1 is the first one, the looked-up
    // name. The failure path reports with a null result and then rethrows, so the caller sees the
    // same exception and the success report after the try runs only when lookup returned.
    method.setBody(
            "{" +
            "  Stopwatch __xr__stopwatch = new Stopwatch();" +
            "  java.rmi.Remote ret = null;" +
            "  try {" +
            "    ret = " + copy.getName() + "($$);" +
            "  } catch(Exception e) {" +
            "    e.getStackTrace();" +
             "    " + inject(RMICollector.class) + ".registerRemoteObjectLookup($1, ref, null, __xr__stopwatch.stop(), e);" +
            "    " + Rethrower.class.getName() + ".rethrow(e);" +
            "  }  " +
             inject(RMICollector.class) + ".registerRemoteObjectLookup($1, ref, ret, __xr__stopwatch.stop(), null);" +
            "  return ret;" +
            "}"
    );
  }
}
