/*
 * Rewrites each declared list, uniqueResult or scroll method of a loaded class so that its body
 * reports the call to ORMCollector and then delegates to the method returned by
 * JavassistNames.copyMethod. process finds the matches by name and passes each one to
 * instrumentHibernateCall. That method builds a Javassist source body with a try/finally that
 * pairs doneCall with a successful registration.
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

public class HibernateCallProcessor extends JavassistClassBytecodeProcessor {
    /**
     * Methods are matched by name only, so every overload with one of these names is rewritten.
     */
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("list", "uniqueResult", "scroll"));

    public HibernateCallProcessor() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentHibernateCall(clazz, method);
            }
        }
    }

    private void instrumentHibernateCall(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        String callOriginalMethod;
        // A void method cannot return a value, so the delegate call is emitted as a plain
        // statement followed by a bare return.
        if (CtClass.voidType == method.getReturnType()) {
            callOriginalMethod = originalMethod.getName() + "($$); return;";
        } else {
            callOriginalMethod = "return " + originalMethod.getName() + "($$);";
        }
        // $0 is the receiver and $args the arguments boxed into an Object[]. If
        // registerHibernateCall throws, outer stays false. doneCall runs only when registration
        // returned true.
        method.setBody("{  boolean outer = false;  " +
                "try {    outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", $args, null);" + callOriginalMethod +
                "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
    }

}
