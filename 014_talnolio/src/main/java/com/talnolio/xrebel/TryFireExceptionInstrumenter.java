/*
 * Rewrites tryFire so that selected completion calls inside it are reported as tasks. After such a
 * call returns true, CompletableFutureCollector.startTask is given the call's target and the task
 * is stopped at once. The original call always runs first and its boolean result is kept
 * unchanged.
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
 * If a completeNull or completeThrowable(Throwable, Object) call in tryFire succeeds,
 * a task is started and stopped for it.
 */
public class TryFireExceptionInstrumenter extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass cc) throws CannotCompileException, NotFoundException {
    // Only the no-argument tryFire declared here is found; a missing method raises
    // NotFoundException.
    CtMethod m = cc.getDeclaredMethod("tryFire");

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Because && binds tighter than ||, completeNull matches with any descriptor, while
        // completeThrowable matches only with (Throwable, Object) returning boolean.
        if ("completeNull".equals(methodCall.getMethodName()) || "completeThrowable".equals(methodCall.getMethodName())
                                                                 && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(methodCall.getSignature())) {
          // $0 is the object the completion call was made on; when the call returns false, no task
          // is recorded.
          methodCall.replace("$_ = $proceed($$);" +
              "if ($_) {" +
              "  " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0);" +
              "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}");

        }
      }
    });
  }

}
