/*
 * Replaces the body of a class's lookup method with a wrapper that calls a copy of the original
 * body, times it and reports to the RMI collector. The report carries either the looked-up object
 * or the failure.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.rmi.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

/**
 * Monitors remote lookup events
 */
public class RemoteLookupInstrumentor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    cp.importPackage(Stopwatch.class.getPackage().getName());
    
    CtMethod method = clazz.getDeclaredMethod("lookup");
    CtMethod copy = JavassistNames.copyMethod(method);

    // $1 is lookup's first argument, and ref is resolved in the instrumented class; the failure
    // path reports it, then rethrows.
    String code =
        "{" +
        "  Stopwatch __xr__stopwatch = new Stopwatch();" +
        "  java.rmi.Remote ret = null;" +
        "  try {" +
        "    ret = " + copy.getName() + "($$);" +
        "  } catch(Exception e) {" +
        "    e.getStackTrace();" +
        "    " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectLookup($1, ref, null, __xr__stopwatch.stop(), e);" +
        "    " + Rethrower.class.getName() + ".rethrow(e);" +
        "  }" +
        "  " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectLookup($1, ref, ret, __xr__stopwatch.stop(), null);" +
        "  return ret;" +
        "}";

    // Must come after copyMethod: once the body is replaced, the original logic survives only in
    // the copy.
    method.setBody(code);
  }
}
