/*
 * Rewrites CompletableFuture's internal stage methods with Javassist so that each new stage is
 * reported to CompletableFutureCollector as a task, and each run of user code is wrapped in
 * startTask/stopTask calls. process calls one helper per stage family: async, single-source,
 * two-source, either-source, anyOf, allOf and compose. Each helper usually brackets the stage
 * method with createNewTask before and cleanThreadLocals in a finally block. It also edits call
 * sites inside the method. Helper locals prefixed __xr__ carry the dependent future and its real
 * parent from the point where they appear to the later call that runs the callback.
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
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.async.AsyncTask;

/**
 * Instruments CompletableFuture so that created stages and their executions are reported to the collector.
 */
public class CompletableFutureTracer extends JavassistClassBytecodeProcessor {

  /**
   * The loader argument is unused. Each helper looks methods up with getDeclaredMethod, so a
   * missing JDK method throws NotFoundException and stops the rest of the rewriting.
   */
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    traceAsyncStage(cc, "supplyAsync", "asyncSupplyStage");
    traceAsyncStage(cc, "runAsync", "asyncRunStage");

    // The arguments are the public name for the report, the stage builder, the immediate-run
    // method, and the functional interface and its method whose call is wrapped as the task body.
    traceUniStage(cc, "thenApply", "uniApplyStage", "uniApplyNow", "java.util.function.Function", "apply");
    traceUniStage(cc, "thenAccept", "uniAcceptStage", "uniAcceptNow", "java.util.function.Consumer", "accept");
    traceUniStage(cc, "thenRun", "uniRunStage", "uniRunNow", "java.lang.Runnable", "run");

    // These are looked up once and passed on only so the two-source and either-source helpers can
    // declare String and Object locals.
    CtClass stringClass = pool.getCtClass("java.lang.String");
    CtClass objectClass = pool.getCtClass("java.lang.Object");

    traceBiStage(cc, objectClass, stringClass, "thenCombine", "biApplyStage", "biApply", "java.util.function.BiFunction", "apply");
    traceBiStage(cc, objectClass, stringClass, "thenAcceptBoth", "biAcceptStage", "biAccept", "java.util.function.BiConsumer", "accept");
    traceBiStage(cc, objectClass, stringClass, "runAfterBoth", "biRunStage", "biRun", "java.lang.Runnable", "run");

    // These three reuse the single-source immediate-run methods; they are passed here so the
    // either helper can set the current parent just before each call.
    traceEitherStage(cc, objectClass, stringClass, "applyToEither", "orApplyStage", "uniApplyNow");
    traceEitherStage(cc, objectClass, stringClass, "acceptEither", "orAcceptStage", "uniAcceptNow");
    traceEitherStage(cc, objectClass, stringClass, "runAfterEither", "orRunStage", "uniRunNow");

    traceAnyOf(cc, pool);
    traceAllOf(cc);
    traceUniComposeStage(cc);
  }

  /**
   * The second argument of the async builder is given to createNewTask; the literal null in the
   * generated code means no parent array.
   */
  protected void traceAsyncStage(CtClass cc, final String methodName, String asyncStageMethodName) throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod(asyncStageMethodName);
    method.insertBefore(inject(CompletableFutureCollector.class) + ".createNewTask($2, \"" + methodName + "\", " + null + ");");
    // Passing true makes Javassist run this in a finally block, so the clean-up also happens when
    // the stage method throws.
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);

    // Only constructor calls whose class name ends in CompletableFuture are touched; the new
    // future is registered right after it is built.
    method.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("CompletableFuture")) {
          e.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
        }
      }
    });
  }

  /**
   * Sets up two rewrites: the stage builder reports the new stage, and the immediate-run method
   * wraps the user callback in a task tied to the dependent future.
   */
  private void traceUniStage(CtClass cc, String methodName, final String uniStageMethod, String uniNowMethod, final String interfaceName, final String actualMethodName) throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod(uniStageMethod);
    // A null first argument gives the plain name, for example "thenApply"; any other value gives
    // "thenApplyAsync". The current instance is the single parent.
    method.insertBefore(
        "if ($1 == null) { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, \"" + methodName + "\", new Object[]{$0});" +
        "} else { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, \"" + methodName + "Async\", new Object[]{$0});" +
        "}");
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newIncompleteFuture".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
        }
      }
    });

    method = cc.getDeclaredMethod(uniNowMethod);
    // The local starts as null so it has a value on every path, even when no dependent future is
    // created before the callback runs.
    method.addLocalVariable("__xr__dep", cc);
    method.insertBefore("__xr__dep = null;");
    method.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        // Both the method name and the declaring interface must match, so unrelated methods that
        // are also called apply or run stay as they are.
        if (actualMethodName.equals(m.getMethodName()) && interfaceName.equals(m.getClassName())) {
          m.replace(
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) +
              ".startTask(__xr__dep, " + inject(CompletableFutureCollector.class) + ".getCurrentParent());" +
              "try {" +
              " $_ = $proceed($$);" +
              "} finally {" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}");
        } else if ("encodeThrowable".equals(m.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Ljava/lang/Object;".equals(m.getSignature())) {
          // Only the two-argument encodeThrowable returning Object is wrapped; this treats the
          // error-encoding step as the task body, using the same dependent and parent.
          m.replace(
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep, " + inject(CompletableFutureCollector.class) + ".getCurrentParent());" +
            "try {" +
            " $_ = $proceed($$);" +
            "} finally {" +
            " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
            "}");
        } else if ("newIncompleteFuture".equals(m.getMethodName())) {
          // Besides registering it, this stores the new dependent so the later startTask call can
          // link the callback run to it.
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);__xr__dep = $_;");
        }
      }
    });
  }

  /**
   * The stage is reported only once the other source is known. __xr__nameObject keeps the third
   * argument and __xr__methodName keeps the plain or Async name until the toCompletableFuture
   * call.
   */
  protected void traceBiStage(CtClass cc, final CtClass objectClass, final CtClass stringClass, final String methodName, String biStageMethodName, String biMethodName,
                              final String interfaceName, final String actualMethodName) throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod(biStageMethodName);
    method.addLocalVariable("__xr__methodName", stringClass);
    method.addLocalVariable("__xr__nameObject", objectClass);
    method.insertBefore(
        "if ($1 == null) { " +
        " __xr__methodName = \"" + methodName + "\";" +
        "} else { " +
        " __xr__methodName = \"" + methodName + "Async\";" +
        "}" +
        "__xr__nameObject = $3;");
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);

    method.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("CompletableFuture")) {
          e.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("toCompletableFuture".equals(m.getMethodName())) {
          // At this point both sources exist, so the task is created with this future and the
          // converted other future as its two parents.
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".createNewTask(__xr__nameObject, __xr__methodName, new Object[]{this, $_});");
        } else if ("newIncompleteFuture".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
        }
      }
    });

    // In the combining method the task is started from the current instance alone; both the
    // callback call and the two-argument completeThrowable returning boolean get the same
    // try/finally wrapping.
    CtMethod biMethod = cc.getDeclaredMethod(biMethodName);
    biMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (actualMethodName.equals(m.getMethodName()) && interfaceName.equals(m.getClassName())) {
          m.replace(
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(this);" +
                  "try {" +
                  " $_ = $proceed($$);" +
                  "} finally {" +
                  " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                  "}");
        } else if ("completeThrowable".equals(m.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(m.getSignature())) {
          m.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(this);" +
              "try {" +
              " $_ = $proceed($$);" +
              "} finally {" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}");
        }
      }
    });
  }

  /**
   * Records which of the two sources completed first so the callback run is attributed to that
   * source.
   */
  private void traceEitherStage(CtClass cc, final CtClass objectClass, final CtClass stringClass, final String methodName, String eitherStageMethodName, final String uniNowName)
        throws CannotCompileException, NotFoundException {
    CtMethod method = cc.getDeclaredMethod(eitherStageMethodName);
    method.addLocalVariable("__xr__methodName", stringClass);
    method.addLocalVariable("__xr__otherParent", cc);
    method.addLocalVariable("__xr__nameObject", objectClass);
    // __xr__otherParent starts as null and stays null if toCompletableFuture is never reached.
    method.insertBefore(
        "__xr__otherParent = null;" +
        "__xr__nameObject = $3;" +
        "if ($1 == null) { " +
        " __xr__methodName = \"" + methodName + "\";" +
        "} else { " +
        " __xr__methodName = \"" + methodName + "Async\";" +
        "}");
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("toCompletableFuture".equals(m.getMethodName())) {
          // Besides reporting the stage with both sources as parents, this keeps the other source
          // for the parent choice below.
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) +
              ".createNewTask(__xr__nameObject, __xr__methodName, new Object[]{this, $_});" +
              "__xr__otherParent = $_;");
        } else if ("newIncompleteFuture".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
        } else if (uniNowName.equals(m.getMethodName())) {
          // The first argument is compared by identity with this.result. For example, if this
          // future finished first, its result object is passed and this becomes the current
          // parent; otherwise the other source is used.
          m.replace("if ($1 == this.result) { " +
                        inject(CompletableFutureCollector.class) + ".setCurrentParent(this);" +
                    "} else { " +
                        inject(CompletableFutureCollector.class) + ".setCurrentParent(__xr__otherParent);" +
                    "}" +
                    "$_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Reports one anyOf task over all inputs, then finds which input's result was relayed and uses
   * it as the parent of the completion step.
   */
  private void traceAnyOf(CtClass cc, ClassPool pool) throws NotFoundException, CannotCompileException {
    CtMethod method = cc.getDeclaredMethod("anyOf");
    method.addLocalVariable("__xr__actualParent", cc);
    // The input array is kept in a local so the relay call site can scan it.
    method.addLocalVariable("__xr__cfs", pool.get(cc.getName() + "[]"));
    method.insertBefore(
        inject(CompletableFutureCollector.class) + ".createNewTask(\"CompletableFuture.anyOf\", \"anyOf\", $$);" +
        " __xr__cfs = $1; __xr__actualParent = null;" );
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);
    method.instrument(new ExprEditor() {
      public void edit(NewExpr exprEx) throws CannotCompileException {
        if (exprEx.getClassName().endsWith("CompletableFuture")) {
          // A constructor taking one Object builds a future that is already complete, so its start
          // and stop are recorded at once with the parent found so far, possibly null.
          if("(Ljava/lang/Object;)V".equals(exprEx.getSignature())) {
            exprEx.replace(
                "$_ = $proceed($$);" +
                inject(CompletableFutureCollector.class) + ".registerTask($_);" +
                AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($_, __xr__actualParent);" +
                inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);");
          } else {
            exprEx.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);");
          }
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("encodeRelay".equals(m.getMethodName())) {
          // The scan stops at the first input whose result is identical to the relayed value; if
          // none match, __xr__actualParent stays null.
          m.replace("for (int i = 0; i < __xr__cfs.length; i++) { " +
                    " if ($1 == __xr__cfs[i].result) { " +
                    "   __xr__actualParent = __xr__cfs[i]; " +
                    "   break;" +
                    " }" +
                    "}" +
                    "$_ = $proceed($$);");
        }
      }
    });
    // The copy-stage method gets the same kind of rewrite: its first argument is the real parent,
    // and the relay call becomes the task body of the new dependent.
    method = cc.getDeclaredMethod("uniCopyStage");
    method.addLocalVariable("__xr__dep", cc);
    method.addLocalVariable("__xr__actualParent", cc);
    method.insertBefore("__xr__actualParent = $1; __xr__dep = null;");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if ("newIncompleteFuture".equals(methodCall.getMethodName())) {
          methodCall.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);__xr__dep = $_;");
        } else if ("encodeRelay".equals(methodCall.getMethodName())) {
          methodCall.replace(AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep, __xr__actualParent);" +
                "try {" +
                " $_ = $proceed($$);" +
                "} finally {" +
                " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                "}");
        }
      }
    });
  }

  /**
   * allOf is traced through andTree, which is called with an array and two bounds. Only the call
   * covering the whole array reports the task and registers futures.
   */
  private void traceAllOf(CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod method = cc.getDeclaredMethod("andTree");
    method.addLocalVariable("__xr__outermost", CtClass.booleanType);
    method.addLocalVariable("__xr__bipushCalled", CtClass.booleanType);
    // For a 4-element array only a call with bounds 0 and 3 is outermost; a call with 0 and 1 is
    // not. With an empty array it needs the bounds 0 and -1.
    method.insertBefore(
        "__xr__outermost = ($2 == 0 && $3 == ($1.length - 1));" +
        "__xr__bipushCalled = false;" +
        "if (__xr__outermost) { " +
        inject(CompletableFutureCollector.class) + ".createNewTask(\"CompletableFuture.allOf\", \"allOf\", $1);" +
        "}");
    // This runs only on normal return. If the result is already set and bipush was never called,
    // the completion gets a zero-length task here.
    method.insertAfter(
        "if (__xr__outermost && !__xr__bipushCalled && " + "$_.result != null) { " +
        " " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($_); " +
        " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
        "}");
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);
    method.instrument(new ExprEditor() {

      public void edit(NewExpr e) throws CannotCompileException {
        if (e.getClassName().endsWith("CompletableFuture")) {
          e.replace("$_ = $proceed($$);" +
                "if (__xr__outermost) { " +
                " " + inject(CompletableFutureCollector.class) + ".registerTask($_);" +
                "}");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        // The flag records that a bipush call site was reached, which turns off the immediate task
        // above.
        if ("bipush".equals(m.getMethodName())) {
          m.replace("__xr__bipushCalled = true;" +
                    "$_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Reports thenCompose or thenComposeAsync with the current instance as parent. It then links the
   * dependent future to the stage returned by the user function through addParent.
   */
  private void traceUniComposeStage(CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod method = cc.getDeclaredMethod("uniComposeStage");
    method.addLocalVariable("__xr__dep", cc);
    method.addLocalVariable("__xr__actualParent", cc);
    // The first argument picks the name as in the single-source stages; both locals start as null
    // so the later call sites always read a value.
    method.insertBefore(
        "if ($1 == null) { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, \"thenCompose\", new Object[]{$0});" +
        "} else { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, \"thenComposeAsync\", new Object[]{$0});" +
        "}" +
        "__xr__dep = null; __xr__actualParent = null;");
    method.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newIncompleteFuture".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".registerTask($_);__xr__dep = $_;");
        } else if ("toCompletableFuture".equals(m.getMethodName())) {
          // The converted returned stage becomes an added parent of the dependent and also the
          // real parent for the relay below.
          m.replace("$_ = $proceed($$);" + inject(CompletableFutureCollector.class) + ".addParent(__xr__dep, $_);__xr__actualParent = $_;");
        } else if ("encodeRelay".equals(m.getMethodName())) {
          m.replace(
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep, __xr__actualParent);" +
                  "try {" +
                  " $_ = $proceed($$);" +
                  "} finally {" +
                  " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                  "}");
        } else if ("encodeThrowable".equals(m.getMethodName())) {
          // Unlike the relay, the error path starts the task from the dependent alone, with no
          // parent, and encodeThrowable is matched by name only, whatever its signature.
          m.replace(
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);" +
                  "try {" +
                  " $_ = $proceed($$);" +
                  "} finally {" +
                  " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                  "}");
        }
      }
    });
  }

}
