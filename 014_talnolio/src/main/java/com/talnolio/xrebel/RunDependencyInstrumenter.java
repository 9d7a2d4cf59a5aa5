/*
 * Rewrites the run method of the given class so that calls to one chosen method are wrapped as an
 * async task. A new local, __xr__dep, is filled from the dep field at the start of run. Each call
 * whose name and declaring class equal the configured pair is replaced by startTask(__xr__dep),
 * the original call, and stopTask in a finally block.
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
 * Declares a local variable __xr__dep and sets it from the dep field.
 */
public class RunDependencyInstrumenter extends JavassistClassBytecodeProcessor {

  /**
   * Name and owning class the wrapped call must match exactly; both are compared to the call site,
   * not to run itself.
   */
  private final String methodName;
  private final String className;

  public RunDependencyInstrumenter(String className, String methodName) {
    this.methodName = methodName;
    this.className = className;
  }

  public void process(ClassPool cp, ClassLoader l, CtClass cc) throws CannotCompileException, NotFoundException {
    // Only the no-argument run declared on this class is used; a missing method raises
    // NotFoundException out of process.
    CtMethod m = cc.getDeclaredMethod("run");

    // Typed as the class cc.getDeclaringClass() returns, so dep must be assignable to it or
    // compiling the inserted code fails.
    m.addLocalVariable("__xr__dep", cc.getDeclaringClass());

    // Set before any wrapped call, so each one inside run sees the same dep value.
    m.insertBefore("__xr__dep = dep;");
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if (methodName.equals(methodCall.getMethodName()) && className.equals(methodCall.getClassName())) {
          // $proceed($$) makes the original call with its arguments and $_ keeps its result; the
          // finally block means stopTask runs even when the call throws.
          methodCall.replace("" +
                                 AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);" +
                                 "try {" +
                                 "  $_ = $proceed($$);" +
                                 "} finally {" +
                                 "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                                 "}");
        }
      }
    });
  }

}
