/*
 * Rewrites tryFire so that successful completeRelay calls inside it are reported as tasks. A new
 * local, __xr__actualParent, takes the src field at entry. After any completeRelay call returns
 * true, startTask receives both the call's target and that saved value, and the task is stopped at
 * once.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.async.completablefuture.sdk.CompletableFutureCollector;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.async.AsyncTask;

/**
 * Declares and sets local variable __xr__actualParent = src in tryFire.
 * When a completeRelay call there succeeds, a task is started and stopped for it.
 */
public class TryFireRelayInstrumenter extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass cc) throws CannotCompileException, NotFoundException {

    // Looked up by name only; a missing tryFire raises NotFoundException out of process.
    CtMethod m = cc.getDeclaredMethod("tryFire");
    // Typed as the class cc.getDeclaringClass() returns, so src must be assignable to it for the
    // inserted code to compile.
    m.addLocalVariable("__xr__actualParent", cc.getDeclaringClass());
    m.insertBefore("__xr__actualParent = src;");

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Matches on name alone, so any completeRelay overload called in tryFire is wrapped.
        if ("completeRelay".equals(methodCall.getMethodName())) {
          // The original result goes back unchanged through $_; the task is recorded only on
          // success, with $0 as its target.
          methodCall.replace("$_ = $proceed($$);" +
              "if ($_) {" +
              "  " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);" +
              "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}");

        }
      }
    });
  }

}
