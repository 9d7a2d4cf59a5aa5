/*
 * Instruments tryFire of a two-source completion class so that work run on completion is reported
 * as an async task of dep. An instanceof check against a type whose name ends in AltResult is
 * rewritten to first record whether src or snd supplied the compared value. Calls to Runnable.run,
 * and to completeThrowable with signature (Throwable, Object) returning boolean, are then wrapped
 * in startTask(dep, parent) and stopTask in a try/finally block. The parent local starts as null
 * on each invocation.
 */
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

public class CompletableFutureTryFireAltProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("tryFire");
    method.addLocalVariable("__xr__actualParent", ctClass.getDeclaringClass());

    // Without this reset the parent would be undefined when no AltResult check runs before the
    // wrapped call.
    method.insertBefore("__xr__actualParent = null;");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(Instanceof expr) throws CannotCompileException {
        try {
          // On the AltResult check, remember which source (src or snd) completed
          if (expr.getType().getName().endsWith("AltResult")) {
            // If the instanceof operand $1 is the same object as src.result, src is taken as the
            // parent; any other operand makes snd the parent, and the original instanceof result
            // is kept in $_.
            expr.replace("if (src.result == $1) {" + "  __xr__actualParent = src;} else {" + "  __xr__actualParent = snd;}" + "$_ = $proceed($$);");
          }
        } catch (NotFoundException e) {
        }
      }

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("run".equals(m.getMethodName()) && "java.lang.Runnable".equals(m.getClassName())) {
          // The finally block makes stopTask run even when the Runnable throws, so the task is
          // always closed before the exception leaves tryFire.
          m.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);" + "try {" + "  $_ = $proceed($$);}" + " finally {" + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" + "}");
        } else if ("completeThrowable".equals(m.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(m.getSignature())) {
          m.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);" + "try {" + "  $_ = $proceed($$);}" + " finally {" + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" + "}");
        }
      }
    });
  }

}
