/*
 * Instruments a synchronous MongoDB collection class with Javassist. The listed operations go
 * through the inherited instrumentMethods. The two bulkWrite overloads are handled separately: the
 * List-only form goes through instrumentMethod, while the form with BulkWriteOptions gets a
 * hand-written wrapper around a copy of its original body. A missing overload is logged as a
 * warning and skipped, so the other is still patched.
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

public class MongoCollectionPatch
  extends AbstractMongoDBInstrumentor
{
  private static final Logger logger = LoggerFactory.getLogger("MongoDB");
  
  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass target)
    throws CannotCompileException, NotFoundException
  {
    Set<String> ONLY_METHODS = SetFactory.setOf(new String[] { "count", "distinct", "find", "aggregate", "mapReduce", "insertOne", "insertMany", "deleteOne", "deleteMany", "replaceOne", "replaceMany", "updateOne", "updateMany", "findOneAndDelete", "findOneAndReplace", "findOneAndUpdate", "createIndex", "createIndexes", "listIndexes", "dropIndex", "dropIndexes", "drop", "renameCollection" });

    instrumentMethods(target, ONLY_METHODS);
    try
    {
      // Looked up by exact parameter types, so only the single-List signature matches.
      instrumentMethod(target.getDeclaredMethod("bulkWrite", cp.get(new String[] { "java.util.List" })));
    }
    catch (NotFoundException e)
    {
      logger.warn("Not able to patch bulkWrite, not found", e);
    }
    try
    {
      CtMethod method = target.getDeclaredMethod("bulkWrite", cp.get(new String[] { "java.util.List", "com.mongodb.client.model.BulkWriteOptions" }));

      // The original body is kept under a new name so the replacement below can delegate to it
      // with all arguments.
      CtMethod copy = JavassistNames.copyMethod(method);

      // the second argument (the options) is passed to onStartCall
      method.setBody("{  try {    " + registryAccessor + ".onStartCall(this, $2);" + "    return " + copy.getName() + "($$);" + "  } catch (Exception __xr__ex) {" + "    " + registryAccessor + ".onError(__xr__ex, \"" + method.getName() + "\");" + "    throw __xr__ex;" + "  } finally {" + "    " + registryAccessor + ".onEndCall();" + "  }" + "}");
    }
    catch (NotFoundException e)
    {
      logger.warn("Not able to patch bulkWrite, not found", e);
    }
  }
}
