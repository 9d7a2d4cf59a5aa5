/*
 * Makes the same bytecode change as the setException patch, applied to
 * innerSetException(Throwable): before the original body runs, the throwable it receives has
 * getStackTrace() called on it. SchedulerModule registers this only when the system class loader
 * can load FutureTask$Sync.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class FutureTaskSyncPatch extends AbstractBytecodeTransformer {
    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
        // force the exception's stack trace to be filled in
        try {
            CtMethod m = clazz.getDeclaredMethod("innerSetException", new CtClass[] {pool.get("java.lang.Throwable")});
            // $1 refers to the Throwable argument in Javassist's source syntax.
            m.insertBefore("{  $1.getStackTrace();}");
        } catch (NotFoundException nfe) {
            // no innerSetException method, leave the class unchanged
        }
    }
}
