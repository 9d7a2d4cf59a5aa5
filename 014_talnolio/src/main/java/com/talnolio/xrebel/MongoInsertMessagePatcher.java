/*
 * Gives an insert message class two accessors: __xr__objects returns its documents field as it is,
 * and __xr__opCode always reports OP_INSERT.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class MongoInsertMessagePatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The body reads documents directly, so the patched class must declare a field with that name
    // or compiling the method fails.
    ctClass.addMethod(CtMethod.make("public final Object __xr__objects() { return documents; }", ctClass));
    ctClass.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".OP_INSERT; }", ctClass));
  }
}
