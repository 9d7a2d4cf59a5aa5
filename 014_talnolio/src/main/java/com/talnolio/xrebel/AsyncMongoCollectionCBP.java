/*
 * Instruments the asynchronous collection class so that each data and index operation reports to
 * the collector when it starts, fails and ends, and also when it returns an object result.
 * Operations chosen by name go through the generic wrapper in MethodWrapperProcessor. The two
 * bulkWrite overloads are looked up by exact parameter types. The two-argument one is wrapped
 * generically. The one that takes options gets its own body, which passes the options to
 * onStartCall. If either overload is missing, a warning is logged and processing continues.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.JavassistNames;

public class AsyncMongoCollectionCBP extends MethodWrapperProcessor {
  private static final Logger mongoLog = LoggerFactory.getLogger("MongoDB");
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Matching is by name only, so every non-bridge overload of each listed name is wrapped.
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{
        "count",
        "insertOne", "insertMany",
        "deleteOne", "deleteMany",
        "replaceOne",
        "updateOne", "updateMany",
        "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate",
        "drop",
        "createIndex", "createIndexes", "dropIndex", "dropIndexes",
        "renameCollection"}));
    // Parameter types are referenced by name and resolved through the pool
    try {
      // Parameter types must match exactly; if this overload does not exist, the NotFoundException
      // is caught below instead of failing the whole class.
      CtMethod method = ctClass.getDeclaredMethod("bulkWrite",
          pool.get(new String[]{ "java.util.List", "com.mongodb.async.SingleResultCallback" }));
      wrapMethod(method);
    } catch (NotFoundException e) {
      mongoLog.warn("Not able to patch bulkWrite, not found", e);
    }
    try {
      CtMethod m = ctClass.getDeclaredMethod("bulkWrite", pool.get(new String[]{
          "java.util.List",
          "com.mongodb.client.model.BulkWriteOptions",
          "com.mongodb.async.SingleResultCallback" 
      }));
      // The copy keeps the original body under a new name before setBody replaces it, so $$ below
      // can forward all three arguments to the untouched logic.
      CtMethod copy = JavassistNames.copyMethod(m);
      // $2 is the BulkWriteOptions argument, so the collector sees the options at start. The body
      // calls the copy without returning its value. onError sees any exception before it is
      // rethrown, and onEndCall runs on both paths.
      m.setBody("{" +
          "  try {" +
          "    " + collectorCallExpression + ".onStartCall(this, $2);" +
          "    " + copy.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + collectorCallExpression + ".onError(__xr__ex, \"bulkWrite\");" +
          "    throw __xr__ex;" +
          "  } finally {" +
          "    " + collectorCallExpression + ".onEndCall();" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      mongoLog.warn("Not able to patch bulkWrite, not found", e);
    }
  }
}
