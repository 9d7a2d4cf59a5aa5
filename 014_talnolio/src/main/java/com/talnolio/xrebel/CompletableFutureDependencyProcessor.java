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
 * Wraps one configured call inside tryFire with start and stop task events for the dependent
 * future.
 */
public class CompletableFutureDependencyProcessor extends JavassistClassBytecodeProcessor {

  private final String methodName;
  private final String className;

  /**
   * className is compared with the call's declared class exactly, so it must be the fully
   * qualified dotted name.
   */
  public CompletableFutureDependencyProcessor(String className, String methodName) {
    this.className = className;
    this.methodName = methodName;
  }

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, final CtClass cc) throws CannotCompileException, NotFoundException {
    final CtMethod tryFireMethod = cc.getDeclaredMethod("tryFire");

    // dep is copied at method entry because the code inside tryFire may change dep before the
    // wrapped call runs.
    tryFireMethod.addLocalVariable("__xr__dep", cc.getDeclaringClass());
    tryFireMethod.insertBefore("__xr__dep = dep;");
    tryFireMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        // The configured call and completeThrowable both get the same wrapping, so success and
        // failure are tracked alike.
        if (methodName.equals(call.getMethodName()) && className.equals(call.getClassName())) {
          call.replace(
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);"
              + "try {"
              + "  $_ = $proceed($$);"
              + "} finally {"
              + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}"
          );
        }
        else if ("completeThrowable".equals(call.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(call.getSignature())) {
          call.replace(
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);"
              + "try {"
              + "  $_ = $proceed($$);"
              + "} finally {"
              + "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}"
          );
        }
      }

    });

  }

}
