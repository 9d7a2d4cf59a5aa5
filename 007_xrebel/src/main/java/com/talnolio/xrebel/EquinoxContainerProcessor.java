/*
 * Patches EquinoxContainer.isBootDelegationPackage so that names under two fixed package prefixes
 * are reported as boot-delegated before the container's own checks run.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class EquinoxContainerProcessor extends AbstractBytecodeTransformer {
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException {
        try {
            // getDeclaredMethod finds only methods declared on this class itself. An
            // inherited-only method raises NotFoundException, which is just logged and leaves the
            // class unchanged.
            CtMethod method = clazz.getDeclaredMethod("isBootDelegationPackage");
            // $1 is the first parameter. The null check lets a null name fall through to the
            // original body; a matching prefix returns true at once.
            method.insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " +
                                " return true;" +
                                "}");
        } catch (NotFoundException e) {
            LoggerFactory.getLogger("Equinox").info("isBootDelegationPackage not found in " + clazz.getName());
        }
    }
}
