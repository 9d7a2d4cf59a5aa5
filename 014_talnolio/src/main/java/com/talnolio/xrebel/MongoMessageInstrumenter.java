/*
 * Makes a message class implement XrMongoDBMessage and time its own life. A stopwatch field is set
 * at the end of each constructor that calls super, and __xr__time stops it. The op code and
 * collection name come from the target's own opCode and collectionName fields. Query, objects and
 * result count return null or 0 here, as defaults for other processors to supply.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.io.mongodb.XrOpCode;
import com.talnolio.xrebel.sdk.time.Stopwatch;

public class MongoMessageInstrumenter extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass target) throws CannotCompileException, NotFoundException {
    pool.importPackage(Stopwatch.class.getPackage().getName());

    // Unqualified type names in these snippets resolve through the package imported just above.
    target.addField(CtField.make("public final Stopwatch __xr__stopwatch;", target));
    target.addInterface(pool.get(XrMongoDBMessage.class.getName()));

    for (CtConstructor c : target.getDeclaredConstructors()) {
      // Constructors that delegate through this(...) are skipped, so the stopwatch is created once
      // per object.
      if (c.callsSuper()) {
        c.insertAfter("{" +
          "  __xr__stopwatch = new Stopwatch();" +
          "}");
      }
    }

    // Each call returns whatever stop() gives. The stopwatch is started only at construction time.
    target.addMethod(CtMethod.make("public final TimeMeasurement __xr__time() { return __xr__stopwatch.stop(); }", target));
    target.addMethod(CtMethod.make("public Object __xr__query() { return null; }", target));
    target.addMethod(CtMethod.make("public Object __xr__objects() { return null; }", target));
    // The target must have an opCode field with getValue(), and a collectionName field, or these
    // methods fail to compile.
    target.addMethod(CtMethod.make("public "+ XrOpCode.class.getName() +" __xr__opCode() { return "+ XrOpCode.class.getName() +".from(opCode.getValue()); }", target));
    target.addMethod(CtMethod.make("public String __xr__collectionName() { return collectionName; }", target));
    target.addMethod(CtMethod.make("public final int __xr__resultCount() { return 0; }", target));
  }

}
