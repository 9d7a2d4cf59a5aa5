/*
 * Rewrites declared multiLoad methods so that each call is registered through
 * registerHibernateMultiLoadCall before it delegates to the method returned by
 * JavassistNames.copyMethod. doneCall runs in a finally block when registration returned true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.JavassistNames;

import java.util.Arrays;
import java.util.HashSet;

public class MultiLoadProcessor extends JavassistClassBytecodeProcessor {
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("multiLoad"));

    /**
     * Fixed at construction: true passes the first parameter to the collector, false passes null.
     */
    private final boolean withArguments;

    public MultiLoadProcessor(boolean withArguments) {
        this.withArguments = withArguments;
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentMultiLoad(clazz, method);
            }
        }
    }

    private void instrumentMultiLoad(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        // The delegate is called with $1 alone and its result is returned, so the generated body
        // targets a one-parameter method with a return value. For example, with withArguments
        // false the collector receives null in place of $1.
        method.setBody("{  boolean outer = false;  " +
                "try {    outer = " + inject(ORMCollector.class) + ".registerHibernateMultiLoadCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", " + (withArguments ? "$1" : "null") + ");" +
                "    return " + originalMethod.getName() + "($1);" +
                "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
    }

}
