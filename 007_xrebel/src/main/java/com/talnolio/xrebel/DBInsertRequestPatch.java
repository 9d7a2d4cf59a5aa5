/*
 * Adds two public final accessors to the target class: __xr__objects returns its documents field
 * and __xr__opCode always returns XrOpCode.OP_INSERT.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class DBInsertRequestPatch extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // The method source is compiled against the target class, so a class without a documents field
    // makes process fail with CannotCompileException.
    cc.addMethod(CtMethod.make("public final Object __xr__objects() { return documents; }", cc));
    cc.addMethod(CtMethod.make(
      "public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".OP_INSERT; }", cc));
  }
}
