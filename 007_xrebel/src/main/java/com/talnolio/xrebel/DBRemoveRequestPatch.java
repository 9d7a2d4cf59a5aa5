/*
 * Adds two public final accessors to the target class: __xr__query collects getQuery() from each
 * RemoveRequest in its deletes collection into a new list, and __xr__opCode always returns
 * XrOpCode.OP_DELETE.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class DBRemoveRequestPatch extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // Lets the compiled source below use List, ArrayList and Iterator unqualified.
    pool.importPackage("java.util");
    // Written with a raw Iterator and an explicit cast because Javassist's compiler does not
    // accept generics or the enhanced for. Two delete requests yield a two-element list in
    // iteration order, and an empty deletes yields an empty list.
    cc.addMethod(CtMethod.make(
      "public final Object __xr__query() {" +
      "  List list = new ArrayList(deletes.size());" +
      "  for (Iterator iter = deletes.iterator(); iter.hasNext(); ) {" +
      "    list.add(((com.mongodb.RemoveRequest) iter.next()).getQuery());" +
      "  }" +
      "  return list;" +
      "}", cc));
    cc.addMethod(CtMethod.make(
      "public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".OP_DELETE; }", cc));
  }
}
