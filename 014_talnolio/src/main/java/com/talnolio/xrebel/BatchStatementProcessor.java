/*
 * Makes BatchStatement implement XrCassandraBatchStatement and adds __xr__getStatements, which
 * returns the batch's own statements field so its child statements can be read.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cassandra.sdk.XrCassandraBatchStatement;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class BatchStatementProcessor extends InterfaceAddingCBP {

    public BatchStatementProcessor() {
        super(XrCassandraBatchStatement.class.getName(), true);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // The superclass adds the interface first, and the getter is then compiled against the
        // class.
        super.addInterface(pool, ctClass);

        ctClass.addMethod(CtMethod.make("public java.util.List __xr__getStatements() { return statements; } ", ctClass));
    }
}
