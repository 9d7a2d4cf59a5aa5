/*
 * Adds a public final __xr__collectionName method to the transformed class that returns
 * writeNamespace.getCollectionName(), so the collection name can be read through one fixed method
 * name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;

public class MongoCollectionNameAdder extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Compilation fails unless the class has a writeNamespace member that this new method can
    // access.
    ctClass.addMethod(CtMethod.make("public final String __xr__collectionName() { return writeNamespace.getCollectionName(); }", ctClass));
  }
}
