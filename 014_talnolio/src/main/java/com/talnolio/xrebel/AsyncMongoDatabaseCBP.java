/*
 * Wraps each non-bridge method that the asynchronous database class declares under the names
 * runCommand, drop or createCollection, so that all their overloads report start, result, error
 * and end to the collector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class AsyncMongoDatabaseCBP extends MethodWrapperProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{
        "runCommand",
        "drop",
        "createCollection"}));
  }
}
