/*
 * Adds to the processed class a public final method __xr__collectionName that returns
 * writeNamespace.getCollectionName(). The source is compiled against the class itself, so
 * writeNamespace must be reachable there or CtMethod.make throws CannotCompileException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class DBCollectionNameCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = CtMethod.make("public final String __xr__collectionName() { return writeNamespace.getCollectionName(); }", ctClass);
    ctClass.addMethod(method);
  }

}
