/*
 * Instruments a MongoDB iterable class through the inherited instrumentMethods, restricted to the
 * methods named iterator, first, forEach and into.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.util.Set;

public class MongoIterablePatch
  extends AbstractMongoDBInstrumentor
{
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass target)
    throws CannotCompileException, NotFoundException
  {
    Set<String> ONLY_METHODS = SetFactory.setOf(new String[] { "iterator", "first", "forEach", "into" });

    instrumentMethods(target, ONLY_METHODS);
  }
}
