/*
 * Wraps a configurable call inside a class's tryFire method so it is reported as an async task of
 * the dependent future. The constructor fixes the class and method names to match. On entry, dep
 * is copied into the added local __xr__dep, and every matching call, plus
 * completeThrowable(Throwable, Object), is wrapped in startTask(__xr__dep) and stopTask in a
 * try/finally block. Because the copy is taken at entry, the task is attributed to the dep value
 * seen when tryFire began, even if dep is reassigned later in the method.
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

public class CompletableFutureTryFireDepProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Both names are fixed at construction and compared with equals against the call site, so
   * className must be the fully qualified name that getClassName reports.
   */
  private final String methodName;
  private final String className;

  public CompletableFutureTryFireDepProcessor(String className, String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getDeclaredMethod("tryFire");
    method.addLocalVariable("__xr__dep", ctClass.getDeclaringClass());

    method.insertBefore("__xr__dep = dep;");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Track the configured call as an async task of the dependent future
        if (methodName.equals(m.getMethodName()) && className.equals(m.getClassName())) {
          // The finally block closes the task even when the wrapped call throws.
          m.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);" + "try {" + "  $_ = $proceed($$);}" + " finally {" + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" + "}");
        }

        // Also track completeThrowable(Throwable, Object)
        else if ("completeThrowable".equals(m.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(m.getSignature())) {
          m.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);" + "try {" + "  $_ = $proceed($$);}" + " finally {" + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" + "}");
        }

      }

    });

  }

}
