package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrWriteRequest;

/**
 * Makes the driver's bulk request classes implement XrWriteRequest; they already declare its
 * getters.
 */
public class BulkRequestHandler extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    // addInterface generates nothing. A getter missing from a class would fail with
    // AbstractMethodError when called through the interface.
    cc.addInterface(pool.get(XrWriteRequest.class.getName()));
  }
}
