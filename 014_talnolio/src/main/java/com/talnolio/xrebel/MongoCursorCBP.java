/*
 * Wraps each non-bridge method that the cursor class declares under the names iterator, first,
 * forEach or into, so that reading results reports start, result, error and end to the collector.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

public class MongoCursorCBP extends MethodWrapperProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{
        "iterator", "first", "forEach", "into"}));
  }
}
