/*
 * Patches Framework.isBootDelegationPackage(String) so that names under two fixed package prefixes
 * return true before the original body runs. A missing method leaves the class unchanged without
 * any logging.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class EquinoxFrameworkProcessor extends AbstractBytecodeTransformer {
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException {
        try {
            // The descriptor (Ljava/lang/String;)Z selects only the overload taking one String and
            // returning boolean. Unlike getDeclaredMethod, getMethod also searches superclasses.
            CtMethod method = clazz.getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z");
            method.insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) { " +
                                " return true;" +
                                "}");
        } catch (NotFoundException e) {
            // ignore
        }
    }
}
