/*
 * Instruments an async MongoDB collection class with Javassist. The listed operations go through
 * the inherited instrumentMethods. The two bulkWrite overloads are handled one by one: the
 * list-plus-callback form goes through instrumentMethod, while the form taking BulkWriteOptions
 * has its body replaced with a wrapper around a copy of the original. An overload that is not
 * found is logged as a warning and skipped, so a missing one does not stop the other from being
 * patched.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Set;

public class MongoAsyncCollectionPatch
  extends AbstractMongoDBInstrumentor
{
  private static final Logger logger = LoggerFactory.getLogger("MongoDB");
  
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass target)
    throws CannotCompileException, NotFoundException
  {
    Set<String> ONLY_METHODS = SetFactory.setOf(new String[] { "count", "insertOne", "insertMany", "deleteOne", "deleteMany", "replaceOne", "updateOne", "updateMany", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "drop", "createIndex", "createIndexes", "dropIndex", "dropIndexes", "renameCollection" });

    instrumentMethods(target, ONLY_METHODS);
    try
    {
      // Looked up by exact parameter types, so only the (List, SingleResultCallback) signature
      // matches here.
      instrumentMethod(target.getDeclaredMethod("bulkWrite", cp.get(new String[] { "java.util.List", "com.mongodb.async.SingleResultCallback" })));
    }
    catch (NotFoundException e)
    {
      logger.warn("Not able to patch bulkWrite, not found", e);
    }
    try
    {
      CtMethod method = target.getDeclaredMethod("bulkWrite", cp.get(new String[] { "java.util.List", "com.mongodb.client.model.BulkWriteOptions", "com.mongodb.async.SingleResultCallback" }));

      // The original body is preserved under a new name, and the wrapper built below calls it with
      // all arguments.
      CtMethod copy = JavassistNames.copyMethod(method);

      // the second argument (the options) is passed to onStartCall
      String body = "{  try {    " + registryAccessor + ".onStartCall(this, $2);" + "    " + copy.getName() + "($$);" + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"bulkWrite\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}";

      // The wrapper has no return statement, so it only compiles for a void bulkWrite; any
      // Exception is reported as bulkWrite and rethrown, and onEndCall runs on every exit.
      method.setBody(body);
    } catch (NotFoundException e) {
      logger.warn("Not able to patch bulkWrite, not found", e);
    }
  }
}
