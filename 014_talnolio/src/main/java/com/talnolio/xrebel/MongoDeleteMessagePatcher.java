/*
 * Adds two methods to a delete message class: __xr__query copies the query of each RemoveRequest
 * in its deletes collection into a new list, and __xr__opCode always reports OP_DELETE.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;

public class MongoDeleteMessagePatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The generated body names List, ArrayList and Iterator without a package, so java.util is
    // imported into the pool first.
    classPool.importPackage("java.util");
    // For example, deletes holding two requests yields a list of their two queries, and an empty
    // deletes yields an empty list.
    ctClass.addMethod(CtMethod.make(
      "public final Object __xr__query() {" +
        "  List list = new ArrayList(deletes.size());" +
        "  for (Iterator iter = deletes.iterator(); iter.hasNext(); ) {" +
        "    list.add(((com.mongodb.RemoveRequest) iter.next()).getQuery());" +
        "  }" +
        "  return list;" +
        "}",
      ctClass
    ));
    ctClass.addMethod(CtMethod.make(
      "public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".OP_DELETE; }",
      ctClass
    ));
  }
}
