/*
 * Instruments a collection class through Javassist. The listed read, write and index operation
 * names go to the inherited instrumentMethods. After that, bulkWrite(List) goes through
 * instrumentMethod, and bulkWrite(List, BulkWriteOptions) is copied aside and wrapped by hand. A
 * missing overload is logged and skipped, so patching the rest of the class goes on.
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

public class MongoCollectionSyncPatch extends AbstractMongoInstrumentor {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    instrumentMethods(cc, SetFactory.of(
        "count",
        "distinct",
        "find",
        "aggregate",
        "mapReduce",

        "insertOne",
        "insertMany",
        "deleteOne",
        "deleteMany",
        "replaceOne",
        "replaceMany",
        "updateOne",
        "updateMany",
        "findOneAndDelete",
        "findOneAndReplace",
        "findOneAndUpdate",

        "createIndex",
        "createIndexes",
        "listIndexes",
        "dropIndex",
        "dropIndexes",

        "drop",
        "renameCollection"
      )
    );
    try {
      // getDeclaredMethod matches only the exact one-argument List signature and throws
      // NotFoundException otherwise.
      instrumentMethod(cc.getDeclaredMethod("bulkWrite", pool.get(new String[]{"java.util.List"})));
    } catch (NotFoundException e) {
      log.warn("Not able to patch bulkWrite, not found", e);
    }
    try {
      // The new body calls the copy with $$ and returns its value, and it passes the options
      // argument ($2) to onStartCall. Exceptions are reported to onError under meth.getName(),
      // here always "bulkWrite", and are then rethrown. onEndCall runs in finally, whether the
      // call succeeds or fails.
      CtMethod meth = cc.getDeclaredMethod("bulkWrite", pool.get(new String[]{"java.util.List", "com.mongodb.client.model.BulkWriteOptions"}));
      // copy original method
      CtMethod copy = JavassistNames.copyMethod(meth);
      // replace method body with instrumented logic
      meth.setBody(
          "{" +
          "  try {" +
          "    " + CONTEXT_EXPRESSION + ".onStartCall(this, $2);" +
          "    return " + copy.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + CONTEXT_EXPRESSION + ".onError(__xr__ex, \"" + meth.getName()  + "\");" +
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
