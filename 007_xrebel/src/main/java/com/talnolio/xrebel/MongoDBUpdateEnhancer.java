/*
 * Gives an update message class query, objects and op code accessors built from its updates
 * collection, whose items are cast to ModifyRequest.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class MongoDBUpdateEnhancer extends AbstractBytecodeTransformer {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage("java.util");
    
    // The java.util import resolves List, ArrayList and Iterator here, and raw types with explicit
    // casts are used because Javassist's compiler does not accept generics. Both lists follow the
    // order of updates, so two requests give two queries and two update documents at matching
    // indexes.
    cc.addMethod(CtMethod.make("public final Object __xr__query() {  List list = new ArrayList(updates.size());  for (Iterator iter = updates.iterator(); iter.hasNext(); ) {    list.add(((com.mongodb.ModifyRequest) iter.next()).getQuery());  }  return list;}", cc));
    
    cc.addMethod(CtMethod.make("public final Object __xr__objects() {  List list = new ArrayList(updates.size());  for (Iterator iter = updates.iterator(); iter.hasNext(); ) {    list.add(((com.mongodb.ModifyRequest) iter.next()).getUpdateDocument());  }  return list;}", cc));
    
    cc.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".OP_UPDATE; }", cc));
  }
}
