/*
 * Makes a query message class an XrMongoDBMessage that records its documents, timing, opcode,
 * collection, query and result count. A Stopwatch is created in the constructor, stopped when
 * doneWithMessage returns, and read by the generated accessors. The opcode, collection and query
 * have two sources. If reset or _appendQuery exists, its arguments are copied into new fields
 * after it runs; otherwise the accessors read the class's own fields directly.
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
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.NamespaceHelper;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

public class MongoQueryMessagePatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Lets the generated code name Stopwatch without its package.
    classPool.importPackage(Stopwatch.class.getPackage().getName());

    // Tolerates __xr__count already being present; the fields added below have no such guard.
    try {
      CtField count = CtField.make("public int __xr__count;", ctClass);
      ctClass.addField(count);
    } catch (DuplicateMemberException e) {}

    CtField objects = CtField.make("public Object __xr__objects;", ctClass);
    ctClass.addField(objects);
    CtField stopwatch = CtField.make("private final Stopwatch __xr__stopwatch;", ctClass);
    ctClass.addField(stopwatch);
    CtField end = CtField.make("private " + TimeMeasurement.class.getName() + " __xr__end;", ctClass);
    ctClass.addField(end);
    ctClass.addInterface(classPool.get(XrMongoDBMessage.class.getName()));

    // Fallback opcode expression, kept when getDeclaredMethod finds no reset.
    String opCode = "_opCode.getValue()";

    try {
      CtMethod reset = ctClass.getDeclaredMethod("reset");
      // Reached only when reset exists; from then on the opcode comes from reset's first argument,
      // stored after each call to reset.
      opCode = "__xr__opCode";
      CtField opCodeField = CtField.make("public int __xr__opCode;", ctClass);
      ctClass.addField(opCodeField);
      reset.insertAfter("{ __xr__opCode = $1; }");
    } catch (NotFoundException e) {}

    String collName = "_collection != null ? _collection.getName() : null";
    String query = "_query";

    // Same pattern for _appendQuery: when it exists, its second argument, passed through
    // NamespaceHelper.dropFirst, becomes the collection name, and its fifth argument becomes the
    // query.
    try {
      CtMethod appendQuery = ctClass.getDeclaredMethod("_appendQuery");
      collName = "__xr__collectionName";
      CtField name = CtField.make("public String __xr__collectionName;", ctClass);
      ctClass.addField(name);
      query = "__xr__query";
      CtField queryField = CtField.make("public com.mongodb.DBObject __xr__query;", ctClass);
      ctClass.addField(queryField);
      appendQuery.insertAfter("{ " +
        "  __xr__collectionName = " + NamespaceHelper.class.getName() + ".dropFirst($2);" +
        "  __xr__query = $5;" +
        "}");
    } catch (NotFoundException e) {}

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (CtConstructor constructor : constructors) {
      // Only constructors that call super create the Stopwatch, so a constructor chaining through
      // this(...) does not assign the final field a second time.
      if (constructor.callsSuper()) {
        constructor.insertAfter("{ __xr__stopwatch = new Stopwatch(); }");
      }
    }

    CtMethod doneWithMessage = ctClass.getDeclaredMethod("doneWithMessage");
    doneWithMessage.insertAfter("{ __xr__end = __xr__stopwatch.stop(); }");

    ctClass.addMethod(CtMethod.make("public final Object __xr__objects() { return __xr__objects; }", ctClass));
    // Stops the stopwatch on demand if doneWithMessage never ran, then keeps that measurement for
    // later calls.
    ctClass.addMethod(CtMethod.make("public final " + TimeMeasurement.class.getName() + " __xr__time() { " +
      "if (__xr__end == null) { __xr__end = __xr__stopwatch.stop(); } " +
      "return __xr__end; " +
      "}", ctClass));
    // opCode is either "_opCode.getValue()" or "__xr__opCode", whichever was chosen above.
    ctClass.addMethod(CtMethod.make("public final " + XrOpCode.class.getName() + " __xr__opCode() { return " + XrOpCode.class.getName() + ".from(" + opCode + "); }", ctClass));
    ctClass.addMethod(CtMethod.make("public final String __xr__collectionName() { return " + collName + "; }", ctClass));
    ctClass.addMethod(CtMethod.make("public final Object __xr__query() { return " + query + "; }", ctClass));
    // __xr__count stays 0, the int default, until other code assigns it.
    ctClass.addMethod(CtMethod.make("public final int __xr__resultCount() { return __xr__count; }", ctClass));
  }
}
