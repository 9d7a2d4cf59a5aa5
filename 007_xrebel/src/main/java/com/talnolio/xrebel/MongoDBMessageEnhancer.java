/*
 * Makes a message class implement XrMongoDBMessage, choosing at transform time where each value
 * comes from. The op code is taken from reset()'s first argument when that method exists,
 * otherwise from _opCode. The collection name and query are captured from _appendQuery's second
 * and fifth arguments when it exists, otherwise read from _collection and _query. The accessors at
 * the end are compiled from those chosen source strings, so every probe must run before the
 * methods are added.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.NamespaceHelper;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class MongoDBMessageEnhancer extends AbstractBytecodeTransformer
{
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    pool.importPackage(Stopwatch.class.getPackage().getName());
    try {
      // A class that already declares __xr__count keeps its own field, and __xr__resultCount reads
      // that one.
      cc.addField(CtField.make("public int __xr__count;", cc));
    }
    catch (DuplicateMemberException duplicateMemberException) {}
    
    cc.addField(CtField.make("public Object __xr__objects;", cc));
    
    cc.addField(CtField.make("private final Stopwatch __xr__stopwatch;", cc));
    cc.addField(CtField.make("private com.talnolio.xrebel.sdk.time.TimeMeasurement __xr__end;", cc));

    
    cc.addInterface(pool.get(XrMongoDBMessage.class.getName()));
    
    // Older drivers keep the op code in a field; newer ones pass it to reset()
    String opCodeSupplier = "_opCode.getValue()";
    try {
      // The supplier is switched only after the lookup succeeds, so a missing reset keeps the
      // _opCode fallback and adds no field.
      CtMethod reset = cc.getDeclaredMethod("reset");
      opCodeSupplier = "__xr__opCode";
      cc.addField(CtField.make("public int __xr__opCode;", cc));
      reset.insertAfter("{  __xr__opCode = $1;}");
    } catch (NotFoundException e) {}
    
    
    String collectionNameSupplier = "_collection != null ? _collection.getName() : null";
    
    String querySupplier = "_query";
    try {
      CtMethod appendQuery = cc.getDeclaredMethod("_appendQuery");
      collectionNameSupplier = "__xr__collectionName";
      cc.addField(CtField.make("public String __xr__collectionName;", cc));
      querySupplier = "__xr__query";
      cc.addField(CtField.make("public com.mongodb.DBObject __xr__query;", cc));
      // Values are recorded after each _appendQuery call returns, so a message that never calls it
      // reports null for both.
      appendQuery.insertAfter("{  __xr__collectionName = " + NamespaceHelper.class.getName() + ".dropFirst($2);" + 
          "  __xr__query = $5;}");
    } catch (NotFoundException e) {}

    
    for (CtConstructor ctor : cc.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter("{  __xr__stopwatch = new Stopwatch();}");
      }
    } 
    
    // A class without doneWithMessage makes process fail with NotFoundException.
    cc.getDeclaredMethod("doneWithMessage").insertAfter(
        "{  __xr__end = __xr__stopwatch.stop();}");

    
    cc.addMethod(CtMethod.make("public final Object __xr__objects() { return __xr__objects; }", cc));
    // The time is fixed by whichever comes first, doneWithMessage or the first __xr__time call,
    // and later calls return the stored measurement.
    cc.addMethod(CtMethod.make("public final TimeMeasurement __xr__time() { if (__xr__end == null) { __xr__end = __xr__stopwatch.stop(); } return __xr__end; }", cc));

    
    cc.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".from(" + opCodeSupplier + "); }", cc));
    cc.addMethod(CtMethod.make("public final String __xr__collectionName() { return " + collectionNameSupplier + "; }", cc));
    cc.addMethod(CtMethod.make("public final Object __xr__query() { return " + querySupplier + "; }", cc));
    cc.addMethod(CtMethod.make("public final int __xr__resultCount() { return __xr__count; }", cc));
  }
}
