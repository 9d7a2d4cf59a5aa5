/*
 * Records MongoDB command messages and their outcome in MongoDBCollector, and counts the documents
 * each call returns. process adds an int __xr__count field to OutMessage and finds runCommand by
 * one of two descriptors. It captures the OutMessage produced by OutMessage.query into a new
 * local, then wraps DBPort.convertToCommandResult so that message is registered on success, or
 * together with the exception on failure. Separately, every declared method named call stores the
 * size of its result in the __xr__count of its first argument.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.bytecode.DuplicateMemberException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.XrMongoDBMessage;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class DBPortCommandPatch extends AbstractBytecodeTransformer {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    CtClass outMessage = pool.get("com.mongodb.OutMessage");
    try {
      outMessage.addField(CtField.make("public int __xr__count;", outMessage));
    } catch (DuplicateMemberException ex) {
      // Noop
    }

    CtMethod method = null;
    try {
      // The four-argument descriptor with ReadPreference is tried first, and the three-argument
      // one only if it is missing; if both are missing, method stays null and only the call patch
      // below runs.
      method = cc.getMethod("runCommand", "(Lcom/mongodb/DB;Lcom/mongodb/DBObject;Lcom/mongodb/ReadPreference;I)Lcom/mongodb/CommandResult;");
    } catch (NotFoundException e) {
      try {
        method = cc.getMethod("runCommand", "(Lcom/mongodb/DB;Lcom/mongodb/DBObject;I)Lcom/mongodb/CommandResult;");
      } catch (NotFoundException ex) {
        // Noop
      }
    }

    if (method != null) {
      // The local must exist before the replacements below, because their inserted code assigns
      // and reads __xr__om.
      method.addLocalVariable("__xr__om", outMessage);

      // The convertToCommandResult wrapping runs only when this replacement succeeds, because only
      // then is __xr__om assigned from the query call.
      if (MongoInstrumentationHelper.replaceMethodCall(method, "com.mongodb.OutMessage", "query",
          "{ __xr__om = $proceed($$); $_=__xr__om; }")) {

        // The cast to XrMongoDBMessage relies on OutMessage implementing that interface, which
        // DBTCPConnectorPatch and DBCollectionWritePatch add.
        MongoInstrumentationHelper.replaceMethodCall(method, "com.mongodb.DBPort", "convertToCommandResult",
          "{" +
            "  try {" +
            "    $_ = $proceed($$);" +
            "  } catch (Exception e) {" +
            "    e.getStackTrace();" +
            "    " + MongoDBCollector.class.getName() + ".getInstance().registerOutMessage((" + XrMongoDBMessage.class.getName() + ")__xr__om, e);" +
            "    " + Rethrower.class.getName() + ".rethrow(e);" +
            "  }" +
            "  " + MongoDBCollector.class.getName() + ".getInstance().registerOutMessage((" + XrMongoDBMessage.class.getName() + ")__xr__om);" +
            "}"
        );
      }
    }

    for (CtMethod meth : cc.getDeclaredMethods()) {
      if (meth.getName().equals("call")) {
        // insertAfter code runs on normal return, with $_ as the result and $1 as the first
        // argument, so it assumes call's first parameter is an OutMessage and its result has
        // size().
        meth.insertAfter(
          "{ com.mongodb.OutMessage __xr__out = $1; __xr__out.__xr__count = $_.size(); }"
        );
      }
    }
  }

}
