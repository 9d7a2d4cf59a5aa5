/*
 * Instruments invokeRemoteMethod so that each call it makes to java.rmi.server.RemoteRef.invoke is
 * timed and reported to RMICollector, whether it returns or throws.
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
import com.talnolio.xrebel.rmi.sdk.RMICollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RmiInvocationProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
          throws CannotCompileException, NotFoundException {

    // Importing the package lets the injected source refer to Stopwatch by its simple name.
    cp.importPackage(Stopwatch.class.getPackage().getName());

    CtMethod method = ctClass.getDeclaredMethod("invokeRemoteMethod");
    method.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {

        if (m.getClassName().equals("java.rmi.server.RemoteRef") && m.getMethodName().equals("invoke")) {

          // In the replacement, $0 is the RemoteRef, and $2 and $3 are the Method and argument
          // array passed to invoke. A thrown Exception is reported with a null result and then
          // rethrown unchanged; Errors are not caught and go unreported. On success the result is
          // reported and stored into $_ as the call's value.
          m.replace(
              "{" +
              "  Stopwatch __xr__stopwatch = new Stopwatch();" +
              "  Object ret = null;" +
              "  try {" +
              "    ret = $proceed($$);" +
              "  } catch(Exception e) {" +
              "    e.getStackTrace();" +
              "    " + inject(RMICollector.class) + ".registerRemoteObjectInvocation($0, $2, $3, null, __xr__stopwatch.stop(), e);" +
              "    " + Rethrower.class.getName() + ".rethrow(e);" +
              "  }" +
              "  " + inject(RMICollector.class) + ".registerRemoteObjectInvocation($0, $2, $3, ret, __xr__stopwatch.stop(), null);" +
              "  $_ = ret;" +
              "}");
        }
      }
    });
  }

}
