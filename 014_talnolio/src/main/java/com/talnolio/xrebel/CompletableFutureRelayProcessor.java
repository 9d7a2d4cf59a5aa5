/*
 * Rewrites the tryFire method of a CompletableFuture completion class so relay completions are
 * reported to CompletableFutureCollector. An added local __xr__actualParent is set to null on
 * entry. Each toCompletableFuture call records its result as a parent of dep and stores it in that
 * local. A completeRelay or completeThrowable call that returns true then starts and at once stops
 * a task for the target future, using that local as the parent.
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
 * Captures relays from one CompletableFuture to another.
 */
public class CompletableFutureRelayProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, final CtClass ctClass) throws CannotCompileException, NotFoundException {
        CtMethod method = ctClass.getDeclaredMethod("tryFire");
        method.addLocalVariable("__xr__actualParent", ctClass.getDeclaringClass());

        // Assigning null at entry gives the added local a defined value before either rewritten
        // call reads it, including paths where toCompletableFuture never runs.
        method.insertBefore("__xr__actualParent = null;");
        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Relay to another completable future
                if ("completeRelay".equals(m.getMethodName()) || "completeThrowable".equals(m.getMethodName())) {
                    // The task is recorded only when the original call returned true; $0 is the
                    // future the call was made on, and the parent is null unless a
                    // toCompletableFuture call ran earlier in this invocation.
                    m.replace(
                        "$_ = $proceed($$);" +
                            "if ($_) {" +
                            "  " + AsyncTask.class.getName() + " __xr__task = " + inject(CompletableFutureCollector.class) + ".startTask($0, __xr__actualParent);" +
                            "  " + inject(CompletableFutureCollector.class) + ".stopTask(__xr__task);" +
                            "}");
                } else if ("toCompletableFuture".equals(m.getMethodName())) {
                    // Order matters here: the parent link to dep is added first, and then the
                    // local is updated so that a later relay in the same tryFire is attributed to
                    // this future.
                    m.replace(
                        "$_ = $proceed($$);" +
                            inject(CompletableFutureCollector.class) + ".addParent(dep, $_);" +
                            "__xr__actualParent = $_;");
                }
            }
        });
    }
}
