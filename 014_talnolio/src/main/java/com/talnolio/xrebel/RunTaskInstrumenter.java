/*
 * Rewrites the class's declared run method with Javassist. On entry it copies the value named dep
 * into a new local, typed as the enclosing class of the processed class. Each call to the
 * configured method on the configured class is then wrapped so that
 * CompletableFutureCollector.startTask runs with that captured value before the call. A finally
 * block then passes the returned task to stopTask, so the task is closed even when the call
 * throws.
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
 * Instruments the run method, wrapping the target call in an async task.
 */
public class RunTaskInstrumenter extends JavassistClassBytecodeProcessor {

  private final String targetMethodName;
  private final String targetClassName;

  /**
   * The class name comes first and the method name second.
   */
  public RunTaskInstrumenter(String targetClassName, String targetMethodName) {
    this.targetMethodName = targetMethodName;
    this.targetClassName = targetClassName;
  }

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz)
      throws CannotCompileException, NotFoundException {
    CtMethod m = clazz.getDeclaredMethod("run");
    // The local must be declared before insertBefore can assign it, and the edited calls below
    // read it.
    m.addLocalVariable("__xr__dep", clazz.getDeclaringClass());
    m.insertBefore("__xr__dep = dep;");

    m.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Both the called method's name and its class name must match; every other call in run is
        // left unchanged.
        if (targetMethodName.equals(m.getMethodName()) &&
            targetClassName.equals(m.getClassName())) {
          // $proceed($$) makes the original call with its original arguments, and $_ receives its
          // result, so callers see the same return value.
          String str = "" + AsyncTask.class.getName()
              + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);" +
              "try { " +
              " $_ = $proceed($$);" +
              "} finally { " +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);}";
          m.replace(str);
        }
      }

    });
  }
}
