/*
 * Patches Equinox's childFirst method so that classes under two fixed package prefixes are never
 * loaded child-first, returning false before the original body runs. If the class declares no
 * childFirst, it is left unchanged and nothing is logged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class EquinoxChildFirstProcessor extends AbstractBytecodeTransformer {
    
    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws CannotCompileException {
        try {
            CtMethod method = clazz.getDeclaredMethod("childFirst");
            // Case sensitive here!
            method.insertBefore("{" +
                    "  if ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\")) {" +
                    "    return false;" +
                    "  }" +
                    "}");
        } catch (NotFoundException e) {
            // ignore
        }
    }
}
