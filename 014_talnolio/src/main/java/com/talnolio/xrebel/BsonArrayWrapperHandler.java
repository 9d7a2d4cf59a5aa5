/*
 * Javassist processor that makes each class it processes implement XrBsonArrayWrapper; the
 * interface is looked up by name in the given ClassPool, which throws NotFoundException if it
 * can't find it, and no methods are added.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrBsonArrayWrapper;

public class BsonArrayWrapperHandler extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    CtClass i = pool.get(XrBsonArrayWrapper.class.getName());

    cc.addInterface(i);
  }
}
