/*
 * Javassist processor that adds a hidden Object[] field to a statement class and fills it from the
 * (String, Object[]) constructor. It adds public methods that expose the array's length and its
 * elements by index, and declares XrCassandraStatement on the class so callers can read the bound
 * values through that interface.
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
import com.talnolio.xrebel.cassandra.sdk.XrCassandraStatement;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class CassandraStatementProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    
    // add values field
    CtField valuesField = CtField.make("private Object[] __xr__values;", clazz);
    clazz.addField(valuesField);
    
    // values length accessor
    CtMethod valuesLengthMethod = CtMethod.make (
          "    public int __xr__getParamsLength() {" +
          "       return values == null ? 0 : values.length;" +
          "     } ", clazz);
    clazz.addMethod(valuesLengthMethod);
    
    // value accessor
    CtMethod valuesMethod = CtMethod.make (
          "    public Object __xr__getObjectValue(int i) {" +
          "       if (__xr__values == null) {" +
          "         return null;" +
          "       }" +
          "       return __xr__values.length > i ? __xr__values[i] : null;" +
          "     } ", clazz);
    clazz.addMethod(valuesMethod);
    
    // set values
    CtConstructor stmtConstructor = clazz.getConstructor(
        Descriptor.ofConstructor(new CtClass[]{ cp.get(String.class.getName()), cp.get(Object[].class.getName()) }));
    // insertAfter adds the assignment at the end of the constructor body, so the field is set only
    // when the constructor completes normally.
    stmtConstructor.insertAfter("__xr__values = values;");
    
    // The interface is resolved through the same ClassPool, so it must be findable through cp.
    clazz.addInterface(cp.get(XrCassandraStatement.class.getName()));
  }
}
