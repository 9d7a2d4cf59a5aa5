package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cassandra.sdk.XrCassandraStatement;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Makes a query builder statement an XrCassandraStatement: its parameters are the values list the builder fills
 * when it builds the query string (the query string accessor comes from RegularStatement).
 */
public class BuiltStatementProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // values is resolved in the class being changed. A null list counts as no parameters.
    clazz.addMethod(CtMethod.make(
        "    public int __xr__getParamsLength() {" +
        "       return values == null ? 0 : values.size();" +
        "     } ", clazz));

    clazz.addMethod(CtMethod.make(
        "    public Object __xr__getObjectValue(int i) {" +
        "       return values == null || values.size() <= i ? null : values.get(i);" +
        "     } ", clazz));

    // addInterface adds no methods. The methods made above must match the interface's signatures,
    // or a call through it fails with AbstractMethodError.
    clazz.addInterface(cp.get(XrCassandraStatement.class.getName()));
  }
}
