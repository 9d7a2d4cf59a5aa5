/*
 * Instruments a MongoDB driver class with Javassist so that write messages carry their documents
 * and command failures reach MongoDBCollector. process first passes writeWithCommandProtocol to
 * MongoInstrumentationHelper.wrapMessageBody. It then makes sure com.mongodb.OutMessage has a
 * public __xr__objects field. Finally it walks the declared methods, rewriting calls in the insert
 * and update variants so each returned OutMessage is stamped, and wrapping
 * CommandResult.throwOnError calls in aggregate and findAndModifyImpl. The field must exist before
 * the stamping code is compiled, because that code assigns it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class DBApiLayerWritePatch extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // getDeclaredMethod throws NotFoundException when the class lacks this method, and that aborts
    // process before any other step runs.
    CtMethod method = cc.getDeclaredMethod("writeWithCommandProtocol");
    MongoInstrumentationHelper.wrapMessageBody(method, "3");

    try {
      CtClass outMessage = pool.get("com.mongodb.OutMessage");
      // DBCollectionWritePatch adds a field with the same name, so addField may throw
      // DuplicateMemberException here; that exception is swallowed and the existing field is used.
      outMessage.addField(CtField.make("public Object __xr__objects;", outMessage));
    } catch (DuplicateMemberException ex) {
      // NoOp
    }

    boolean found = false;
    for (CtMethod m : cc.getDeclaredMethods()) {
      String mName = m.getName();
      if ("insert".equals(mName) || "insertWithWriteProtocol".equals(mName)) {
        found = true;
        // Each OutMessage.insert call still runs with its original arguments via $proceed($$); its
        // result gets the method's `list` before becoming the call's value. This code compiles
        // only where the name `list` resolves inside the patched method.
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.OutMessage", "insert",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__objects = list;" +
            "  $_ = __xr__om;" +
            "}"
        );
      } else if ("update".equals(mName) || "updateImpl".equals(mName)) {
        found = true;
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.OutMessage", "update",
          "{" +
            "  com.mongodb.OutMessage __xr__om = $proceed($$);" +
            "  __xr__om.__xr__objects = o;" +
            "  $_ = __xr__om;" +
            "}"
        );
      } else if ("aggregate".equals(mName)) {
        // Any exception from throwOnError is registered with the collector and handed to
        // Rethrower; on a normal return the call behaves as before.
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.CommandResult", "throwOnError",
          "{" +
            "  try {" +
            "    $proceed($$);" +
            "  } catch (Exception e) {" +
            "    e.getStackTrace();" +
            "    " + MongoDBCollector.class.getName() + ".getInstance().registerException(e);" +
            "    " + Rethrower.class.getName() + ".rethrow(e);" +
            "  }" +
            "}"
        );
      } else if ("findAndModifyImpl".equals(mName)) {
        MongoInstrumentationHelper.replaceMethodCall(m, "com.mongodb.CommandResult", "throwOnError",
          "{" +
            "  try {" +
            "    $proceed($$);" +
            "  } catch (Exception e) {" +
            "    e.getStackTrace();" +
            "    " + MongoDBCollector.class.getName() + ".getInstance().registerException(e);" +
            "    " + Rethrower.class.getName() + ".rethrow(e);" +
            "  }" +
            "}"
        );
        // Each construction of WriteConcernException in this method is registered with the
        // collector as soon as it is created, and the new instance is then returned as the
        // expression's value, so any later code that uses it is unaffected.
        MongoInstrumentationHelper.replaceNewExpr(m, "com.mongodb.WriteConcernException",
          "{" +
            "  Exception e = $proceed($$);" +
            "  e.getStackTrace();" +
            "    " + MongoDBCollector.class.getName() + ".getInstance().registerException(e);" +
            "  $_ = e;" +
            "}"
        );
      }
    }

    // found is set only by the insert and update branches, so a class where only aggregate or
    // findAndModifyImpl matched still logs this error.
    if (!found) {
      LoggerFactory.getLogger("MongoDB").error("Patching MongoDB failed, did not find method to patch");
    }
  }
}
