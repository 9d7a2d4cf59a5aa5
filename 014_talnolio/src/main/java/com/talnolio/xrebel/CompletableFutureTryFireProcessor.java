/*
 * Rewrites the tryFire method of a class nested in another so that one chosen call inside it runs
 * within a collector task, and so does the boolean two-argument completeThrowable. The call to
 * wrap is picked by the method and class names given to the constructor. The inserted code reads
 * the src, snd and dep fields of the edited class, so it compiles only where those fields exist.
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

public class CompletableFutureTryFireProcessor extends JavassistClassBytecodeProcessor {
  /**
   * Fully qualified name of the call's declared class, compared with getClassName.
   */
  private final String className;
  /**
   * Name of the method whose calls inside tryFire are wrapped.
   */
  private final String methodName;

  public CompletableFutureTryFireProcessor(String className, String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod tryFire = clazz.getDeclaredMethod("tryFire");
    // The local is typed as the class enclosing clazz, so it can hold src or snd.
    tryFire.addLocalVariable("__xr__actualParent", clazz.getDeclaringClass());
    tryFire.instrument(new ExprEditor() {
      public void edit(MethodCall meth) throws CannotCompileException {
        if (methodName.equals(meth.getMethodName()) && className.equals(meth.getClassName())) {
          // Example: if src.result is the same object as the call's first argument, the task is
          // started on dep with src as parent; otherwise snd is used. stopTask runs in finally, so
          // a throwing call still closes the task.
          String repl =
            "if (src.result == $1) { " +
              " __xr__actualParent = src; " +
              "} else { " +
              " __xr__actualParent = snd; " +
              "}" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(repl);
        } else if ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature())) {
          String completeCode =
            "if (src.result == $2) { " +
              " __xr__actualParent = src; " +
              "} else { " +
              " __xr__actualParent = snd; " +
              "}" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(dep, __xr__actualParent);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(completeCode);
        }
      }
    });
  }
}
