/*
 * Rewrites a class's invokeRemoteMethod so that each call it makes to RemoteRef.invoke is timed
 * and reported to the RMI collector, whether the call returns or throws. An ExprEditor finds the
 * matching call sites and replaces each with a block that still runs the original call through
 * $proceed. The Stopwatch package is imported into the pool first so the injected source can name
 * Stopwatch unqualified.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.rmi.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

/**
 * Monitors remote invoke events
 */
public class RemoteInvokeInstrumentor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    cp.importPackage(Stopwatch.class.getPackage().getName());

    // Throws NotFoundException if the class declares no such method; process does not catch it.
    CtMethod method = clazz.getDeclaredMethod("invokeRemoteMethod");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {

        // Matching uses the declared class of the call site, so other methods named invoke are
        // left alone.
        if (m.getClassName().equals("java.rmi.server.RemoteRef") && m.getMethodName().equals("invoke")) {

          // $0 is the call target, $1 to $4 its arguments, $$ all arguments and $_ the value the
          // replaced expression yields. On failure the block records a null result with the
          // exception, then rethrows; on success it records the result with a null exception.
          String code = 
              "{" +
              "  Stopwatch __xr__stopwatch = new Stopwatch();" +
              "  Object ret = null;" +
              "  try {" +
              "    ret = $proceed($$);" +
              "  } catch(Exception e) {" +
              "    e.getStackTrace();" +
              "    " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectInvocation($1, $0, $2, $3, $4, null, __xr__stopwatch.stop(), e);" +
              "    " + Rethrower.class.getName() + ".rethrow(e);" +
              "  }" +
              "  " + RMICollector.class.getName() + ".getInstance().registerRemoteObjectInvocation($1, $0, $2, $3, $4, ret, __xr__stopwatch.stop(), null);" +
              "  $_ = ret;" +
              "}";

          m.replace(code);
        }
      }
    });
  }
}
