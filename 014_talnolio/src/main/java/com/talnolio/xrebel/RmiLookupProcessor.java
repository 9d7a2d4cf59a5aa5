/*
 * Replaces the body of the class's lookup method with a wrapper that times the call and reports it
 * to RMICollector, either with the returned Remote or with the exception before rethrowing it. The
 * original logic runs through a copy made by JavassistNames.copyMethod, which has to be taken
 * before setBody overwrites lookup.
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

public class RmiLookupProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
          throws CannotCompileException, NotFoundException {

    cp.importPackage(Stopwatch.class.getPackage().getName());

    CtMethod serverMethod = ctClass.getDeclaredMethod("lookup");
    CtMethod conflictMethod = JavassistNames.copyMethod(serverMethod);

    // $1 is the name passed to lookup, and the injected code reads a field named ref, so the
    // target class must declare one or compilation fails. Only Exception is caught.
    serverMethod.setBody(
            "{" +
                    "  Stopwatch __xr__stopwatch = new Stopwatch();" +
                    "  java.rmi.Remote ret = null;" +
                    "  try {" +
                    "    ret = " + conflictMethod.getName() + "($$);" +
                    "  } catch(Exception e) {" +
                    "    e.getStackTrace();" +
                    "    " + inject(RMICollector.class) + ".registerRemoteObjectLookup($1, ref, null, __xr__stopwatch.stop(), e);" +
                    "    " + Rethrower.class.getName() + ".rethrow(e);" +
                    "  }" +
                    "  " + inject(RMICollector.class) + ".registerRemoteObjectLookup($1, ref, ret, __xr__stopwatch.stop(), null);" +
                    "  return ret;" +
                    "}"
    );
  }

}
