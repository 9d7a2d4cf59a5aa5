/*
 * Passes runCommand, drop and createCollection, as a set, to the inherited instrumentMethods for
 * the class being processed; no overload is handled separately.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class MongoDatabaseAsyncPatch extends AbstractMongoInstrumentor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentMethods(cc, SetFactory.of(
        "runCommand",

        "drop",
        "createCollection"
      )
    );
  }
}
