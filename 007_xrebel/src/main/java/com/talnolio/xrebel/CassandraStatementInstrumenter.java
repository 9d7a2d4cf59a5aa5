/*
 * Lets the bound values of a Cassandra statement class be read through XrCassandraStatement. A new
 * field __xr__values is filled when the (String, Object[]) constructor returns, and two added
 * methods report a count and fetch a value by index. The interface is attached last, once those
 * methods exist. If that constructor is absent, getConstructor throws NotFoundException and
 * process stops before the interface is added.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.Descriptor;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.cassandra.XrCassandraStatement;

/**
 * This class instruments a Cassandra statement class to implement the XrCassandraStatement
 * interface which gives access to the parameters of the statement.
 *
 */
public class CassandraStatementInstrumenter extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addField(CtField.make("private Object[] __xr__values;", cc));

    // The count comes from the class's own values field, not from __xr__values, and is 0 when that
    // field is null.
    cc.addMethod(CtMethod.make("    public int __xr__getParamsLength() {" +
        "       return values == null ? 0 : values.length; " +
        "    } ",
        cc));

    // An index at or past the end gives null: with 2 stored values, i = 2 or i = 5 returns null.
    cc.addMethod(CtMethod.make("    public Object __xr__getObjectValue(int i) {" +
        "       if (__xr__values == null) {" +
        "         return null;" +
        "       }" +
        "       return __xr__values.length > i ? __xr__values[i] : null;" +
        "     } ",
        cc));

    CtConstructor ctor = cc.getConstructor(Descriptor.ofConstructor(
      new CtClass[] {
        pool.get(String.class.getName()),
        pool.get(Object[].class.getName())
      }
    ));

    ctor.insertAfter("__xr__values = values;");

    cc.addInterface(pool.get(XrCassandraStatement.class.getName()));
  }

}
