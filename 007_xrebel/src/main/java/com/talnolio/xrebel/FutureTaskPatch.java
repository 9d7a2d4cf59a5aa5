/*
 * Rewrites the bytecode of the class it is given so that setException(Throwable) first calls
 * getStackTrace() on its argument. This makes the throwable's stack trace be computed before the
 * method's own body runs. SchedulerModule registers this patch for FutureTask.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class FutureTaskPatch extends AbstractBytecodeTransformer {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
        // force the exception's stack trace to be filled in
        try {
            CtMethod m = clazz.getDeclaredMethod("setException", new CtClass[] {pool.get("java.lang.Throwable")});
            // $1 is Javassist's source-level name for the method's first parameter, the Throwable
            // passed in.
            m.insertBefore("{  $1.getStackTrace();}");
        } catch (NotFoundException nfe) {
            // no setException method, leave the class unchanged
        }
    }
}
