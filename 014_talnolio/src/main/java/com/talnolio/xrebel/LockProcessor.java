/*
 * Rewrites every declared method named lock so that each call is registered with ORMCollector as a
 * Hibernate call before it delegates to the method returned by JavassistNames.copyMethod. doneCall
 * runs in a finally block only when registration returned true.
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

public class LockProcessor extends JavassistClassBytecodeProcessor {
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("lock"));

    public LockProcessor() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentLock(clazz, method);
            }
        }
    }

    /**
     * A NotFoundException from copying the method or resolving its return type is swallowed, so
     * process moves on to the next lock method instead of failing the whole class.
     * CannotCompileException still propagates.
     */
    private void instrumentLock(CtClass clazz, CtMethod method) throws NotFoundException, CannotCompileException {
        try {
            CtMethod originalMethod = JavassistNames.copyMethod(method);
            String callOriginalMethod;
            // A void lock gets the delegate call followed by a bare return.
            if (CtClass.voidType == method.getReturnType()) {
                callOriginalMethod = originalMethod.getName() + "($$); return;";
            } else {
                callOriginalMethod = "return " + originalMethod.getName() + "($$);";
            }
            // $args passes the arguments boxed in an Object[]. The last argument to
            // registerHibernateCall is always null here.
            method.setBody("{  boolean outer = false;  " +
                    "try {    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", $args, null);" + callOriginalMethod +
                    "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
        } catch (NotFoundException e) {
            // leave the method uninstrumented when a type cannot be resolved
        }
    }
}
