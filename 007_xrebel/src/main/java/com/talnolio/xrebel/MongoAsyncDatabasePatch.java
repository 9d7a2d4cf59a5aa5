/*
 * Instruments an async MongoDB database class through the inherited instrumentMethods, limited to
 * the methods named runCommand, drop and createCollection, with no special handling for any single
 * overload.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;

import java.util.Set;

public class MongoAsyncDatabasePatch
  extends AbstractMongoDBInstrumentor
{
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass target)
    throws CannotCompileException, NotFoundException
  {
    Set<String> ONLY_METHODS = SetFactory.setOf(new String[] { "runCommand", "drop", "createCollection" });

    instrumentMethods(target, ONLY_METHODS);
  }
}
