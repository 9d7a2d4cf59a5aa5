/*
 * Instruments a collection class through Javassist. The listed operation names go to the inherited
 * instrumentMethods, and then each of the two bulkWrite overloads is handled on its own. The
 * list-and-callback overload goes through instrumentMethod. The overload that also takes
 * BulkWriteOptions is copied aside, and its body is replaced by a wrapper that reports start,
 * error and end through CONTEXT_EXPRESSION. A missing overload is only logged, so the other
 * patches still apply.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.JavassistNames;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class MongoCollectionAsyncPatch extends AbstractMongoInstrumentor {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentMethods(cc, SetFactory.of(
        "count",

        "insertOne",
        "insertMany",
        "deleteOne",
        "deleteMany",
        "replaceOne",
        "updateOne",
        "updateMany",
        "findOneAndDelete",
        "findOneAndReplace",
        "findOneAndUpdate",

        "drop",

        "createIndex",
        "createIndexes",
        "dropIndex",
        "dropIndexes",

        "renameCollection"
      )
    );
    try {
      // The overload is matched by its exact parameter types; getDeclaredMethod throws
      // NotFoundException when the class lacks it, and that is caught below.
      CtMethod meth = cc.getDeclaredMethod("bulkWrite", pool.get(new String[]{"java.util.List", "com.mongodb.async.SingleResultCallback"}));
      instrumentMethod(meth);
    } catch (NotFoundException e) {
      log.warn("Not able to patch bulkWrite, not found", e);
    }
    try {
      // The wrapper passes $2, the BulkWriteOptions argument, to onStartCall, then calls the copy
      // with $$ (all arguments) so the original logic still runs. The body has no return
      // statement, so the copy's value is not passed back. onError gets the exception before it is
      // rethrown, and onEndCall runs in finally on both paths.
      CtMethod meth = cc.getDeclaredMethod("bulkWrite", pool.get(new String[]{
        "java.util.List",
        "com.mongodb.client.model.BulkWriteOptions",
        "com.mongodb.async.SingleResultCallback"
      }));
      // copy original method
      CtMethod copy = JavassistNames.copyMethod(meth);
      // replace method body with instrumented logic
      meth.setBody(
          "{" +
          "  try {" +
          "    " + CONTEXT_EXPRESSION + ".onStartCall(this, $2);" +
          "    " + copy.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + CONTEXT_EXPRESSION + ".onError(__xr__ex, \"bulkWrite\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + CONTEXT_EXPRESSION + ".onEndCall();" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      log.warn("Not able to patch bulkWrite, not found", e);
    }
  }
}
