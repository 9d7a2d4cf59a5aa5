/*
 * Applies the generic wrapper to every non-bridge runCommand, drop and createCollection method
 * that the synchronous database class declares, so that each reports its start, result, error and
 * end.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class MongoDatabaseCBP extends MethodWrapperProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{
        "runCommand",
        "drop",
        "createCollection"}));
  }
}
