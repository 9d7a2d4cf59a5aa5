/*
 * Rewrites the bytecode of CompletableFuture with Javassist so that the stages edited here report
 * to CompletableFutureCollector. A method that builds a dependent future gets a createNewTask call
 * on entry and a registerTask call after each CompletableFuture it constructs. It also gets
 * cleanThreadLocals as a finally block. A method that later runs the user function, or completes
 * the future, wraps that call between startTask and stopTask. Locals added to a method carry its
 * arguments, such as the parent futures, from entry to the rewritten calls, so each edit relies on
 * the insertBefore that fills them.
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
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.sdk.async.AsyncTask;

public class CompletableFutureProcessor extends CompletableFutureTracer {

  /**
   * Applies the edits one after another to the same CtClass. Each helper finds its method by exact
   * name with getDeclaredMethod, so a missing method raises NotFoundException and no later edit is
   * applied.
   */
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    traceAsyncStage(clazz, "supplyAsync", "asyncSupplyStage");
    traceAsyncStage(clazz, "runAsync", "asyncRunStage");

    // Each uni call names, in order, the public name recorded in the task, the stage method that
    // builds the dependent, the method that later runs the function, and the interface class and
    // method whose call is wrapped there.
    traceUniStage(clazz, "thenApply", "uniApplyStage", "uniApply", "java.util.function.Function", "apply");

    traceUniStage(clazz, "thenAccept", "uniAcceptStage", "uniAccept", "java.util.function.Consumer", "accept");

    traceUniStage(clazz, "thenRun", "uniRunStage", "uniRun", "java.lang.Runnable", "run");

    // The String and Object CtClasses are looked up once and passed on; instrumentNamedStage uses
    // them as the types of the locals it adds, and traceBiStage receives the same pair.
    CtClass stringClass = pool.getCtClass("java.lang.String");
    CtClass objectClass = pool.getCtClass("java.lang.Object");

    traceBiStage(clazz, objectClass, stringClass, "thenCombine", "biApplyStage", "biApply", "java.util.function.BiFunction", "apply");

    traceBiStage(clazz, objectClass, stringClass, "thenAcceptBoth", "biAcceptStage", "biAccept", "java.util.function.BiConsumer", "accept");

    traceBiStage(clazz, objectClass, stringClass, "runAfterBoth", "biRunStage", "biRun", "java.lang.Runnable", "run");

    // Either-stages take two edits. The stage method records the name and the function, then
    // instrumentParentPair wraps the call in orApply or orAccept. runAfterEither has no such pair
    // call; its orRun method is edited by traceAllOf.
    instrumentNamedStage(clazz, objectClass, stringClass, "applyToEither", "orApplyStage");

    instrumentParentPair(clazz, "orApply", "apply", "java.util.function.Function");

    instrumentNamedStage(clazz, objectClass, stringClass, "acceptEither", "orAcceptStage");

    instrumentParentPair(clazz, "orAccept", "accept", "java.util.function.Consumer");

    instrumentNamedStage(clazz, objectClass, stringClass, "runAfterEither", "orRunStage");

    traceAllOf(clazz);

    instrumentOrTree(clazz);

    instrumentAndTree(clazz);

    traceUniComposeStage(clazz);
  }

  /**
   * Edits two methods. The stage method creates the task and registers each new CompletableFuture
   * it builds. The async method stores its receiver in __xr__dep on entry, so the wrapped
   * interface call and completeThrowable report against that dependent. Example: with methodName
   * thenApply, a null first argument records thenApply and any other value records thenApplyAsync.
   */
  private void traceUniStage(CtClass clazz, String methodName, String stageMethod, String asyncMethod, final String interfaceClass, final String interfaceMethod) throws CannotCompileException, NotFoundException {
    CtMethod startStage = clazz.getDeclaredMethod(stageMethod);
    // $2 is the stage method's second argument and $0 its receiver; the receiver is the only
    // element of the array given to createNewTask.
    String registerCode =
      "if ($1 == null) { " +
      " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, " +
      "\"" + methodName + "\", new Object[]{$0});" +
      "} else { " +
      " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, " +
      "\"" + methodName + "Async\", new Object[]{$0});" +
      "}";
    startStage.insertBefore(registerCode);
    String unregisterCode = "" + inject(CompletableFutureCollector.class) + ".cleanThreadLocals();";
    // The true flag makes this run as a finally block, so the thread locals are cleared even when
    // the stage method throws.
    startStage.insertAfter(unregisterCode, true);
    startStage.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // Matching is by suffix, so any constructed class whose name ends in CompletableFuture is
        // registered.
        if (newExpr.getClassName().endsWith("CompletableFuture")) {
          String regCode = "$_ = $proceed($$);" +
            inject(CompletableFutureCollector.class) + ".registerTask($_);";
          newExpr.replace(regCode);
        }
      }
    });

    CtMethod startAsync = clazz.getDeclaredMethod(asyncMethod);
    // __xr__dep has the type of the edited class and keeps the receiver for the whole body,
    // because inside a replaced call $0 names the call target, not the method's receiver.
    startAsync.addLocalVariable("__xr__dep", clazz);
    startAsync.insertBefore("__xr__dep = $0;");
    startAsync.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        // Only calls whose declared class and method name both match exactly are wrapped; stopTask
        // sits in finally, so a throwing function still closes its task.
        if (interfaceMethod.equals(meth.getMethodName()) && interfaceClass.equals(meth.getClassName())) {
          String repl =
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(repl);
        } else if ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature())) {
          String completeCode =
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(__xr__dep);"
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

  /**
   * Here the task cannot be created on entry, because the other future is only known after
   * toCompletableFuture is called on it. The name and the third argument are saved in locals on
   * entry instead, and createNewTask is called right after that call.
   */
  private void instrumentNamedStage(CtClass clazz, CtClass objectClass, CtClass stringClass, String methodName, String stageMethod) throws CannotCompileException, NotFoundException {
    CtMethod method = clazz.getDeclaredMethod(stageMethod);
    method.addLocalVariable("__xr__methodName", stringClass);
    method.addLocalVariable("__xr__nameObject", objectClass);
    String registerCode =
      "__xr__nameObject = $3;" +
        "if ($1 == null) { " +
        " __xr__methodName = \"" + methodName + "\";" +
        "} else { " +
        " __xr__methodName = \"" + methodName + "Async\";" +
        "}";
    // __xr__nameObject takes $3. __xr__methodName gets the Async suffix when the first argument is
    // not null, so applyToEither becomes applyToEitherAsync.
    method.insertBefore(registerCode);
    String unregisterCode = "" + inject(CompletableFutureCollector.class) + ".cleanThreadLocals();";
    method.insertAfter(unregisterCode, true);
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        if (newExpr.getClassName().endsWith("CompletableFuture")) {
          String regCode = "$_ = $proceed($$);" +
            inject(CompletableFutureCollector.class) + ".registerTask($_);";
          newExpr.replace((regCode));
        }
      }

      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        // Any toCompletableFuture call in the method matches, whatever its target type. The task's
        // array holds this, the method's own receiver, and $_, the converted future.
        if ("toCompletableFuture".equals(meth.getMethodName())) {
          String supplierCode =
            "$_ = $proceed($$);" +
              inject(CompletableFutureCollector.class) + ".createNewTask(__xr__nameObject, __xr__methodName, new Object[]{this, $_});";
          meth.replace(supplierCode);
        }
      }
    });
  }


  /**
   * Handles a method that gets two candidate parents as its first two arguments and must tell
   * which one supplied the value. Both are saved on entry. Before the wrapped call, the value
   * handed on is compared by reference with the first parent's result field; a match picks the
   * first parent, anything else picks the second.
   */
  private void instrumentParentPair(CtClass clazz, String methodName, final String calledMethod, final String calledClass) throws CannotCompileException, NotFoundException {
    CtMethod orRunMethod = clazz.getDeclaredMethod(methodName);
    orRunMethod.addLocalVariable("__xr__actualParent", clazz);
    orRunMethod.addLocalVariable("__xr__firstParent", clazz);
    orRunMethod.addLocalVariable("__xr__secondParent", clazz);
    orRunMethod.insertBefore("__xr__firstParent = $1; __xr__secondParent = $2;");
    orRunMethod.instrument(new ExprEditor() {
      public void edit(MethodCall meth) throws CannotCompileException {
        if (calledMethod.equals(meth.getMethodName()) && calledClass.equals(meth.getClassName())) {
          // Example: if the first parent's result is the very object passed to apply, the task
          // starts with the first parent; any other value, even an equal but distinct one, picks
          // the second.
          String repl =
            "if (__xr__firstParent.result == $1) { " +
              " __xr__actualParent = __xr__firstParent; " +
              "} else { " +
              " __xr__actualParent = __xr__secondParent; " +
              "}" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(this, __xr__actualParent);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(repl);
        } else if ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature())) {
          String completeCode =
            "if (__xr__firstParent.result == $2) { " +
              " __xr__actualParent = __xr__firstParent; " +
              "} else { " +
              " __xr__actualParent = __xr__secondParent; " +
              "}" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);"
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

  /**
   * Edits orRun, whose two candidate parents are its first two arguments. __xr__actualParent is
   * set only where an instanceof check against a type ending in AltResult runs, by comparing the
   * checked value with the first parent's result. A Runnable.run or completeThrowable reached
   * before any such check starts its task with a null parent.
   */
  private void traceAllOf(CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod orRunMethod = clazz.getDeclaredMethod("orRun");
    orRunMethod.addLocalVariable("__xr__actualParent", clazz);
    orRunMethod.addLocalVariable("__xr__firstParent", clazz);
    orRunMethod.addLocalVariable("__xr__secondParent", clazz);
    // The null assignment gives the local a value on every path, so the wrapped calls can read it
    // even when no instanceof check ran first.
    orRunMethod.insertBefore("__xr__firstParent = $1; __xr__secondParent = $2; __xr__actualParent = null;");
    orRunMethod.instrument(new ExprEditor() {
      @Override
      public void edit(Instanceof instance) throws CannotCompileException {
        // If the checked type cannot be resolved, the NotFoundException is swallowed and that
        // instanceof keeps its original form.
        try {
          if (instance.getType().getName().endsWith("AltResult")) {
            instance.replace(
              "if (__xr__firstParent.result == $1) { " +
                " __xr__actualParent = __xr__firstParent; " +
                "} else { " +
                " __xr__actualParent = __xr__secondParent; " +
                "}" +
                "$_ = $proceed($$);");
          }
        } catch (NotFoundException e) {
        }
      }

      // run is matched only when its declared class is exactly Runnable; completeThrowable is
      // matched by its boolean two-argument descriptor and is tied to the call target $0.
      public void edit(MethodCall meth) throws CannotCompileException {
        if ("run".equals(meth.getMethodName()) && "java.lang.Runnable".equals(meth.getClassName())) {
          String repl =
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask(this, __xr__actualParent);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(repl);
        } else if ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature())) {
          String completeCode =
            AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);"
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

  /**
   * Covers thenCompose across three methods. uniComposeStage creates the task and links new
   * futures to the composed future. uniCompose reports completion on the dependent, and uniRelay
   * reports a relayed result. Each method has its own __xr__actualParent local; the last two fill
   * it from their first argument.
   */
  private void traceUniComposeStage(CtClass clazz) throws NotFoundException, CannotCompileException {
    CtMethod uniCompose = clazz.getDeclaredMethod("uniComposeStage");
    uniCompose.addLocalVariable("__xr__dep", clazz);
    uniCompose.addLocalVariable("__xr__actualParent", clazz);
    String registerStage =
      "if ($1 == null) { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, " +
        "\"thenCompose\", new Object[]{$0});" +
        "} else { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask($2, " +
        "\"thenComposeAsync\", new Object[]{$0});" +
        "}" +
        "__xr__dep = null; __xr__actualParent = null;";
    // Both locals are set to null so every path reaching a replaced constructor reads a defined
    // value; before toCompletableFuture runs, addParent receives null.
    uniCompose.insertBefore(registerStage);
    String unregisterCode = "" + inject(CompletableFutureCollector.class) + ".cleanThreadLocals();";
    uniCompose.insertAfter(unregisterCode, true);
    uniCompose.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        if (newExpr.getClassName().endsWith("CompletableFuture")) {
          // The (Object)V constructor builds a future that already holds its result, so its task
          // is started and stopped at once. Any other constructor only registers the future and
          // links the parent.
          if ("(Ljava/lang/Object;)V".equals(newExpr.getSignature())) {
            String regCode = "$_ = $proceed($$);" +
              inject(CompletableFutureCollector.class) + ".registerTask($_);" +
              inject(CompletableFutureCollector.class) + ".addParent($_, __xr__actualParent);" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($_, __xr__actualParent);" +
              inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);";
            newExpr.replace(regCode);
          } else {
            String regCode = "$_ = $proceed($$);" +
              inject(CompletableFutureCollector.class) + ".registerTask($_);" +
              inject(CompletableFutureCollector.class) + ".addParent($_, __xr__actualParent);";
            newExpr.replace(regCode);
          }
        }
      }

      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        // Captures the converted future so constructors reached after this call link to it as
        // parent.
        if ("toCompletableFuture".equals(meth.getMethodName())) {
          String supplierCode =
            "$_ = $proceed($$);__xr__actualParent = $_;";
          meth.replace(supplierCode);
        }
      }
    });

    CtMethod uniComposeHandler = clazz.getDeclaredMethod("uniCompose");
    uniComposeHandler.addLocalVariable("__xr__actualParent", clazz);
    uniComposeHandler.insertBefore("__xr__actualParent = $1;");
    uniComposeHandler.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        // Only a completeThrowable that returns true records a start and stop on its target $0,
        // with the method's first argument as parent.
        if ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature())) {
          String completeCode =
            "$_ = $proceed($$);" +
              "if ($_) { " +
              " " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}";
          meth.replace(completeCode);
        } else if ("toCompletableFuture".equals(meth.getMethodName())) {
          // The converted future is added as a parent of this, linking the dependent to the stage
          // returned by the function.
          String completeCode =
            "$_ = $proceed($$);" +
              inject(CompletableFutureCollector.class) + ".addParent(this, $_);";
          meth.replace(completeCode);

        }
      }
    });

    CtMethod uniRelayHandler = clazz.getDeclaredMethod("uniRelay");
    uniRelayHandler.addLocalVariable("__xr__actualParent", clazz);
    uniRelayHandler.insertBefore("__xr__actualParent = $1;");
    uniRelayHandler.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        // completeRelay is matched by name alone; a true result records an immediate start and
        // stop on the target, with the relay's first argument as parent.
        if ("completeRelay".equals(meth.getMethodName())) {
          String completeCode =
            "$_ = $proceed($$);" +
              "if ($_) { " +
              " " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}";
          meth.replace(completeCode);
        }
      }
    });
  }

  /**
   * The collector task is created only in the outermost orTree call, not in the recursive calls
   * over sub-ranges, as decided by the __xr__outermost flag.
   */
  private void instrumentOrTree(CtClass clazz) throws NotFoundException, CannotCompileException {
    CtMethod orTree = clazz.getDeclaredMethod("orTree");
    orTree.addLocalVariable("__xr__outermost", CtClass.booleanType);
    // Example: for an array of four futures, the call with indices 0 and 3 is outermost, while
    // recursive calls on 0..1 or 2..3 are not. The whole array $1 goes to createNewTask.
    orTree.insertBefore(
      "__xr__outermost = ($2 == 0 && $3 == ($1.length - 1));" +
      "if (__xr__outermost) { " +
      " " + inject(CompletableFutureCollector.class) + ".createNewTask(\"CompletableFuture.anyOf\", \"anyOf\", $1);" +
      "}");
    // As a finally block, cleanThreadLocals runs at the end of every call, recursive ones
    // included.
    orTree.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);
    orTree.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // Only futures built in the outermost call are registered; those made for sub-ranges are
        // skipped.
        if (newExpr.getClassName().endsWith("CompletableFuture")) {
          String regCode = "$_ = $proceed($$);" +
            "if (__xr__outermost) { " +
            " " + inject(CompletableFutureCollector.class) + ".registerTask($_);" +
            "}";
          newExpr.replace((regCode));
        }
      }
    });

    // orRelay saves its two sources on entry. The value passed to completeRelay is compared by
    // reference with the first source's result; a match picks the first source as parent,
    // otherwise the second is used.
    CtMethod orRelay = clazz.getDeclaredMethod("orRelay");
    orRelay.addLocalVariable("__xr__firstParent", clazz);
    orRelay.addLocalVariable("__xr__secondParent", clazz);
    orRelay.insertBefore("__xr__firstParent = $1; __xr__secondParent = $2;");
    orRelay.instrument(new ExprEditor() {
      public void edit(MethodCall meth) throws CannotCompileException {
        if ("completeRelay".equals(meth.getMethodName())) {
          // The parent here is a block-local Object, not a local added with addLocalVariable,
          // since only this replacement reads it.
          String repl =
            "Object __xr__actualParent;" +
              "if ($1 == __xr__firstParent.result) { " +
              " __xr__actualParent = __xr__firstParent; " +
              "} else { " +
              " __xr__actualParent = __xr__secondParent; " +
              "}" +
              AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);"
              + "try { "
              + " $_ = $proceed($$);"
              + "} finally { "
              + " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);"
              + "}";
          meth.replace(repl);
        }
      }
    });
  }

  /**
   * Mirrors instrumentOrTree for allOf and then edits biRelay through instrumentBiRelay.
   */
  private void instrumentAndTree(CtClass clazz) throws NotFoundException, CannotCompileException {
    CtMethod andTree = clazz.getDeclaredMethod("andTree");
    andTree.addLocalVariable("__xr__outermost", CtClass.booleanType);
    // Like anyOf, allOf registers its task and intermediate futures only in the outermost call,
    // so the recursive subtrees do not appear as separate tasks.
    andTree.insertBefore(
      "__xr__outermost = ($2 == 0 && $3 == ($1.length - 1));" +
        "if (__xr__outermost) { " +
        " " + inject(CompletableFutureCollector.class) + ".createNewTask(\"CompletableFuture.allOf\", \"allOf\", $1);" +
        "}");
    andTree.insertAfter(inject(CompletableFutureCollector.class) + ".cleanThreadLocals();", true);
    andTree.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        if (newExpr.getClassName().endsWith("CompletableFuture")) {
          String regCode = "$_ = $proceed($$);" +
            "if (__xr__outermost) { " +
            " " + inject(CompletableFutureCollector.class) + ".registerTask($_);" +
            "}";
          newExpr.replace((regCode));
        }
      }
    });
    instrumentBiRelay(clazz);
  }

  /**
   * Wraps completeNull and the boolean completeThrowable in biRelay. When either returns true, a
   * task on the call target is started and stopped at once, using the one-argument startTask, so
   * no parent is given.
   */
  private void instrumentBiRelay(CtClass clazz) throws NotFoundException, CannotCompileException {
    CtMethod biRelay = clazz.getDeclaredMethod("biRelay");
    biRelay.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall meth) throws CannotCompileException {
        if ("completeNull".equals(meth.getMethodName()) || ("completeThrowable".equals(meth.getMethodName()) && "(Ljava/lang/Throwable;Ljava/lang/Object;)Z".equals(meth.getSignature()))) {
          String completeCode =
            "$_ = $proceed($$);" +
              "if ($_) { " +
              " " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0);" +
              " " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
              "}";
          meth.replace(completeCode);
        }
      }
    });
  }
}
