/*
 * Makes Felix's shouldBootDelegate return true for class names under two fixed package prefixes by
 * inserting a check ahead of the original method body.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class FelixBootDelegationProcessor extends AbstractBytecodeTransformer {
    @Override
    public void process(
            ClassPool cp,
            ClassLoader classLoader,
            CtClass clazz) throws CannotCompileException, NotFoundException
    {
        // Imports java.util into the pool so that simple names from that package resolve when
        // Javassist compiles inserted source.
        cp.importPackage("java.util");
        addBootDelegationHook(clazz);
    }

    private void addBootDelegationHook(CtClass clazz) throws CannotCompileException, NotFoundException {
        // A missing shouldBootDelegate is not caught here. The NotFoundException propagates to the
        // caller instead of being logged.
        CtMethod method = clazz.getDeclaredMethod("shouldBootDelegate");
        // $1 is the method's first argument. A matching prefix returns true before the original
        // body runs; any other name falls through to it.
        method.insertBefore(
            "{"
            + "  if ($1.startsWith(\"org.zeroturnaround\") "
            + "  || $1.startsWith(\"com.talnolio\")) "
            + "   return true;"
            + "}");
    }
}
