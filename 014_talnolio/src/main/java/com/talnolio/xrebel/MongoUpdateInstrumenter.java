/*
 * Adds accessors to an update operation class that expose its updates collection. __xr__query and
 * __xr__objects walk updates in iteration order and produce parallel lists: each element's query
 * in one, its update document in the other. An empty updates collection gives empty lists. The op
 * code is fixed to OP_UPDATE.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class MongoUpdateInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass target) throws CannotCompileException, NotFoundException {
    // Lets the generated code use List, ArrayList and Iterator without qualification.
    pool.importPackage("java.util");
    target.addMethod(CtMethod.make("public final Object __xr__query() {" +
      "  List list = new ArrayList(updates.size());" +
      "  for (Iterator iter = updates.iterator(); iter.hasNext(); ) {" +
      "    list.add(((com.mongodb.ModifyRequest) iter.next()).getQuery());" +
      "  }" +
      "  return list;" +
      "}", target));

    target.addMethod(CtMethod.make("public final Object __xr__objects() {" +
      "  List list = new ArrayList(updates.size());" +
      "  for (Iterator iter = updates.iterator(); iter.hasNext(); ) {" +
      "    list.add(((com.mongodb.ModifyRequest) iter.next()).getUpdateDocument());" +
      "  }" +
      "  return list;" +
      "}", target));

    // Returns a constant, whatever the target's own op code is.
    target.addMethod(CtMethod.make("public final "+ XrOpCode.class.getName() +" __xr__opCode() { return "+ XrOpCode.class.getName() +".OP_UPDATE; }", target));
  }

}
