/*
 * Wraps declared getOutputs methods so that each call is reported to ORMCollector with the
 * receiver, the boxed arguments and the value of getProcedureName(). The body then runs the method
 * returned by JavassistNames.copyMethod, and doneCall is paired with a successful registration in
 * a finally block.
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

public class ProcedureCallProcessor extends JavassistClassBytecodeProcessor {
    private static final HashSet<String> targetMethods = new HashSet<String>(
            Arrays.asList("getOutputs"));

    public ProcedureCallProcessor() {
    }

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass clazz)
            throws CannotCompileException, NotFoundException {
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (targetMethods.contains(method.getName())) {
                instrumentProcedureCall(clazz, method);
            }
        }
    }

    /**
     * getProcedureName() is called unqualified on the receiver, so the processed class must
     * declare or inherit it, or setBody throws CannotCompileException.
     */
    private void instrumentProcedureCall(CtClass clazz, CtMethod method) throws CannotCompileException, NotFoundException {
        CtMethod originalMethod = JavassistNames.copyMethod(method);
        String callOriginalMethod;
        // Both void and non-void getOutputs are handled by choosing the delegate form here.
        if (CtClass.voidType == method.getReturnType()) {
            callOriginalMethod = originalMethod.getName() + "($$); return;";
        } else {
            callOriginalMethod = "return " + originalMethod.getName() + "($$);";
        }
        // The procedure name is evaluated inside the try, before the original body runs. If that
        // call or registration throws, outer stays false and doneCall is skipped.
        method.setBody("{  boolean outer = false;  " +
                "try {    outer = " + inject(ORMCollector.class) + ".registerHibernateProcedureCall($0, \"" + clazz.getName() + "\", \"" + method.getName() + "\", $args, getProcedureName());" +
                callOriginalMethod +
                "  } finally {    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }  }}");
    }

}
