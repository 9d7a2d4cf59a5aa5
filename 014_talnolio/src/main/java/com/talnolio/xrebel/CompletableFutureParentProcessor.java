package com.talnolio.xrebel;

import com.talnolio.xrebel.async.completablefuture.sdk.CompletableFutureCollector;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.Instanceof;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.async.AsyncTask;

/**
 * Instruments the tryFire method of a CompletableFuture completion class so each dependent run is
 * reported against whichever of src or snd actually supplied the result.
 */
public class CompletableFutureParentProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader classLoader, final CtClass cc) throws CannotCompileException, NotFoundException {
    final CtMethod tryFireMethod = cc.getDeclaredMethod("tryFire");

    // The local is typed as the declaring class, so it can hold either source; it starts null so
    // an early path reports no parent.
    tryFireMethod.addLocalVariable("__xr__actualParent", cc.getDeclaringClass());
    tryFireMethod.insertBefore("__xr__actualParent = null;");
    tryFireMethod.instrument(new ExprEditor() {

      @Override
      public void edit(Instanceof i) throws CannotCompileException {
        try {
          // Matched by suffix on the type name, so any instanceof check against a type ending in
          // AltResult is rewritten.
          if (i.getType().getName().endsWith("AltResult")) {
            // The original instanceof still runs after the branch; only the recorded parent
            // changes. If src's result is not the checked value, snd is taken as the parent.
            i.replace("if (src.result == $1) {"
              + "  __xr__actualParent = src;"
              + "} else {"
              + "  __xr__actualParent = snd;"
              + "}"
              + "$_ = $proceed($$);");
          }
        } catch (NotFoundException ex) {
        }
      }

      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // Only calls through the Runnable interface are wrapped; calls typed as a concrete class
        // do not match.
        if ("run".equals(call.getMethodName()) && "java.lang.Runnable".equals(call.getClassName())) {
          // stopTask sits in finally so the task is closed even when the run throws.
          call.replace(
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);"
              + "try {"
              + "  $_ = $proceed($$);"
              + "} finally {"
              + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}");
        } else if ("completeThrowable".equals(call.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(call.getSignature())) {
          call.replace(
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);"
              + "try {"
              + "  $_ = $proceed($$);"
              + "} finally {"
              + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}");
        }
      }

    });
  }

}
