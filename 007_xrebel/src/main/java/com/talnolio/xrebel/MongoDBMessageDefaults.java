/*
 * Makes a message class satisfy XrMongoDBMessage with fixed defaults. A stopwatch starts when a
 * super-calling constructor finishes, and the op code and collection name are read from the
 * class's own opCode and collectionName fields. The query and objects are null, and the result
 * count is zero.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class MongoDBMessageDefaults extends AbstractBytecodeTransformer {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage(Stopwatch.class.getPackage().getName());
    
    cc.addField(CtField.make("public final Stopwatch __xr__stopwatch;", cc));
    
    cc.addInterface(pool.get(XrMongoDBMessage.class.getName()));
    
    for (CtConstructor ctor : cc.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so the stopwatch is created once per
      // object, by the constructor that reaches super.
      if (ctor.callsSuper()) {
        ctor.insertAfter("{  __xr__stopwatch = new Stopwatch();}");
      }
    } 
    
    // Unlike the cached time in MongoDBMessageEnhancer, each call invokes stop() again and returns
    // its result.
    cc.addMethod(CtMethod.make("public final TimeMeasurement __xr__time() { return __xr__stopwatch.stop(); }", cc));
    cc.addMethod(CtMethod.make("public Object __xr__query() { return null; }", cc));
    cc.addMethod(CtMethod.make("public Object __xr__objects() { return null; }", cc));
    
    cc.addMethod(CtMethod.make("public " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".from(opCode.getValue()); }", cc));
    cc.addMethod(CtMethod.make("public String __xr__collectionName() { return collectionName; }", cc));
    cc.addMethod(CtMethod.make("public final int __xr__resultCount() { return 0; }", cc));
  }
}
