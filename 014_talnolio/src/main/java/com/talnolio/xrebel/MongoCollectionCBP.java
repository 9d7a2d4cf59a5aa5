/*
 * Instruments the synchronous collection class so that reads, writes and index operations report
 * their start, object result, error and end to the collector. Most operations are selected by name
 * and go through the generic wrapper. The single-argument bulkWrite is wrapped the same way. The
 * overload that takes BulkWriteOptions gets a custom body that hands the options to onStartCall
 * and returns the copied original's result. A missing overload only produces a warning, so classes
 * lacking either one still load instrumented.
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

public class MongoCollectionCBP extends MethodWrapperProcessor {
  private static final Logger mongoLog = LoggerFactory.getLogger("MongoDB");
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Matched by name, so every non-bridge overload is wrapped. Methods such as find and aggregate
    // return objects, which the wrapper reports through onReturn.
    wrapMatchingMethods(ctClass, StringSets.setOf(new String[]{
        "count", "distinct", "find", "aggregate", "mapReduce",
        "insertOne", "insertMany",
        "deleteOne", "deleteMany",
        "replaceOne", "replaceMany",
        "updateOne", "updateMany",
        "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate",
        "createIndex", "createIndexes", "listIndexes", "dropIndex", "dropIndexes",
        "drop",
        "renameCollection"}));
    // Parameter types are referenced by name and resolved through the pool
    try {
      // Only the exact (List) signature matches here. If it is absent, NotFoundException falls
      // through to the warning.
      CtMethod method = ctClass.getDeclaredMethod("bulkWrite",
          pool.get(new String[]{ "java.util.List" }));
      wrapMethod(method);
    } catch (NotFoundException e) {
      mongoLog.warn("Not able to patch bulkWrite, not found", e);
    }
    try {
      CtMethod m = ctClass.getDeclaredMethod("bulkWrite", pool.get(new String[]{
          "java.util.List",
          "com.mongodb.client.model.BulkWriteOptions",
      }));
      // The original body survives under the copy's name, and $$ forwards both arguments to it.
      CtMethod copy = JavassistNames.copyMethod(m);
      // Unlike the generic wrapper, this body returns the copy's result straight away without
      // onReturn, and $2 passes the options to onStartCall.
      m.setBody("{" +
          "  try {" +
          "    " + collectorCallExpression + ".onStartCall(this, $2);" +
          "    return " + copy.getName() + "($$);" +
          "  } catch (Exception __xr__ex) {" +
          "    " + collectorCallExpression + ".onError(__xr__ex, \"" + m.getName() + "\");" +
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
