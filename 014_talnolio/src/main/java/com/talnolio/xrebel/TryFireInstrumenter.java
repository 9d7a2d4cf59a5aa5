/*
 * Rewrites the class's declared tryFire method with Javassist. It targets every call to
 * completeNull and only the completeThrowable overload taking (Throwable, Object) and returning
 * boolean. Each targeted call still runs and returns its result as before. Only when that result
 * is true is a task started for the call's target object ($0) and stopped immediately. Calls that
 * return false report nothing.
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
 * Instruments the tryFire method
 */
public class TryFireInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    CtMethod m = clazz.getDeclaredMethod("tryFire");

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // on successful completion, report a started and immediately stopped task
        if ("completeNull".equals(m.getMethodName()) ||
            ("completeThrowable".equals(m.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(m.getSignature()))) {
          // $_ holds the boolean result of the original call and is also what tryFire sees
          // afterwards.
          String str = "$_ = $proceed($$);" +
              "if ($_) { " +
              " " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0);" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}";
          m.replace(str);
        }
      }

    });
  }
}
