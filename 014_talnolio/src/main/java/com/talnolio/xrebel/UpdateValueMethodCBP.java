/*
 * Adds a getUpdateValue method returning a BsonValue that delegates to getUpdate, but only when
 * the class declares no method with that name. A class that already has one is left unchanged. The
 * generated body compiles only if getUpdate exists on the class and its result can be returned as
 * a BsonValue.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class UpdateValueMethodCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods("getUpdateValue");
    // Either a null or an empty array counts as absent, so the method is added only in that case.
    if (methods == null || methods.length == 0) {
      ctClass.addMethod(CtMethod.make(
          "public org.bson.BsonValue getUpdateValue() {" +
              "  return getUpdate();" +
              "}",
          ctClass));
    }
  }
}
