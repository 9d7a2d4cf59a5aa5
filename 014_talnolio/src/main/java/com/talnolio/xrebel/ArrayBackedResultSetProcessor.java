/*
 * Hooks the driver's ArrayBackedResultSet so each result built by fromMessage learns which
 * statement produced it. It adds an empty __xr__setStatement, moves fromMessage's body into a
 * copy, and gives fromMessage a new body that calls the copy and passes its own last argument to
 * that hook.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.JavassistNames;

public class ArrayBackedResultSetProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
        pool.importPackage("com.datastax.driver.core");

        ctClass.addMethod(CtMethod.make("public void __xr__setStatement(Statement statement) {}", ctClass));

        CtMethod fromMessage = ctClass.getDeclaredMethod("fromMessage");
        CtMethod copyMethod = JavassistNames.copyMethod(fromMessage);
        // $N is Javassist's Nth parameter, so N equal to the parameter count selects the last one,
        // e.g. $4 for a four-argument fromMessage.
        fromMessage.setBody("{" +
                "  ArrayBackedResultSet result = " + copyMethod.getName() + "($$);" +
                "  result.__xr__setStatement($"+copyMethod.getParameterTypes().length+");" +
                "  return result;" +
                "}");

    }
}
