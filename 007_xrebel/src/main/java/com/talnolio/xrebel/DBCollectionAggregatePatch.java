/*
 * Adds exception reporting to MongoDB collection command methods through Javassist. process runs
 * six independent steps; each looks up one or more overloads, from the signature tables below or
 * by a fixed descriptor. Each method found goes to patchThrowOnError, which wraps every
 * CommandResult.throwOnError call so failures are registered with MongoDBCollector before being
 * handed to Rethrower. For aggregate and getCount, a false result from that rewrite triggers a
 * fallback that wraps the whole method body in a catch. Missing overloads are skipped, some with a
 * warning.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class DBCollectionAggregatePatch extends AbstractBytecodeTransformer {

  private static final Logger log = LoggerFactory.getLogger("DBCollectionCBP");

  /**
   * Descriptors are tried in array order and only the first one that exists is patched, so earlier
   * entries take precedence when a class declares several.
   */
  private static final String[] aggregateSignatures = {
    "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
    "(Lcom/mongodb/DBObject;[Lcom/mongodb/DBObject;)Lcom/mongodb/AggregationOutput;"
  };

  /**
   * Ordered from the longest parameter list to the shortest. For a class that only has
   * getCount(DBObject, DBObject, long, long), the first three lookups fail and the fourth
   * descriptor is used. Every entry returns J (long), which is why the fallback catch returns 0L.
   */
  private static final String[] getCountSignatures = {
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;)J",
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;JLjava/util/concurrent/TimeUnit;)J",
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJ)J"
  };

  private static final String[] distinctSignatures = {
    "(Ljava/lang/String;Lcom/mongodb/DBObject;Lcom/mongodb/ReadPreference;)Ljava/util/List;",
    "(Ljava/lang/String;Lcom/mongodb/DBObject;)Ljava/util/List;"
  };

  private static final String[] findAndModifySignatures = {
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZJLjava/util/concurrent/TimeUnit;)Lcom/mongodb/DBObject;",
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;"
  };

  private static final String[] groupSignatures = {
    "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
    "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Ljava/lang/String;)Lcom/mongodb/DBObject;"
  };

  private static final String[] groupCommandSignatures = {
    "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
    "(Lcom/mongodb/GroupCommand;)Lcom/mongodb/DBObject;"
  };

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    patchAggregate(cc, pool);

    patchGroup(cc);

    patchDistinct(cc);

    patchGetCount(cc, pool);

    patchFindAndModify(cc);

    patchMapReduce(cc);
  }

  private void patchGroup(CtClass cc) throws CannotCompileException {
    // A miss on the DBObject-based overloads logs a warning, while the GroupCommand lookup below
    // stays silent. The two are patched independently, so a class may get one, both or neither.
    CtMethod method = findMethod("group", groupSignatures, cc, true);
    if (method != null) {
      patchThrowOnError(method);
    }

    method = findMethod("group", groupCommandSignatures, cc, false);
    if (method != null) {
      patchThrowOnError(method);
    }
  }

  private void patchAggregate(CtClass cc, ClassPool pool) throws CannotCompileException, NotFoundException {
    CtMethod method = findMethod("aggregate", aggregateSignatures, cc, false);
    // The && short-circuits, so the fallback runs only when a method was found and the
    // throwOnError rewrite reported false.
    if (method != null && !patchThrowOnError(method)) {
      // patching throwOnError did not success, let's try another approach
      method.addCatch(
        "{" +
          "  " + "$e.getStackTrace();" +
          "  " + MongoDBCollector.class.getName() + ".getInstance().registerException($e);" +
          "  " + Rethrower.class.getName() + ".rethrow($e);" +
          "  return null;" +
        "}",
      pool.get("java.lang.Exception"));
    }
  }

  private void patchDistinct(CtClass cc) throws CannotCompileException {
    CtMethod method = findMethod("distinct", distinctSignatures, cc, true);
    if (method != null) {
      patchThrowOnError(method);
    }
  }

  private void patchGetCount(CtClass cc, ClassPool pool) throws CannotCompileException, NotFoundException {
    CtMethod method = findMethod("getCount", getCountSignatures, cc, false);
    // Mirrors patchAggregate, except that the fallback catch returns 0L instead of null because
    // each getCount descriptor returns a primitive long.
    if (method != null && !patchThrowOnError(method)) {
      // patching throwOnError did not success, let's try another approach
      method.addCatch(
        "{" +
          "  " + "$e.getStackTrace();" +
          "  " + MongoDBCollector.class.getName() + ".getInstance().registerException($e);" +
          "  " + Rethrower.class.getName() + ".rethrow($e);" +
          "  return 0L;" +
        "}",
      pool.get("java.lang.Exception"));
    }
  }

  private void patchFindAndModify(CtClass cc) throws CannotCompileException {
    CtMethod method = findMethod("findAndModify", findAndModifySignatures, cc, true);
    if (method != null) {
      patchThrowOnError(method);
    }
  }

  private void patchMapReduce(CtClass cc) throws CannotCompileException {
    // A missing MapReduceCommand overload is skipped silently; only a missing DBObject overload is
    // logged, with the lookup exception attached.
    try {
      CtMethod method = cc.getMethod("mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;");
      patchThrowOnError(method);
    } catch (NotFoundException ex) {
      // NoOp
    }

    try {
      CtMethod method = cc.getMethod("mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;");
      patchThrowOnError(method);
    } catch (NotFoundException ex) {
      log.warn("No mapreduce with DBObject found in DBCollection", ex);
    }
  }

  /**
   * Returns the first method named name whose descriptor matches, trying signatures in order, or
   * null when none matches; warn controls only whether a miss is logged. For example,
   * findMethod("distinct", distinctSignatures, cc, true) on a class with only the two-argument
   * distinct gets NotFoundException for the ReadPreference descriptor and then returns the second
   * match.
   */
  private CtMethod findMethod(String name, String signatures[], CtClass cc, boolean warn) {
    CtMethod method = null;
    for (String sig : signatures) {
      try {
        method = cc.getMethod(name, sig);
        // Stopping at the first hit keeps method pointing at the higher-priority overload.
        break;
      } catch (NotFoundException e) {
        // NoOp
      }
    }
    if (warn && method == null) {
      log.warn("No {} method found in DBCollection", name);
    }
    return method;
  }

  /**
   * Returns MongoInstrumentationHelper's success flag, which patchAggregate and patchGetCount use
   * to decide on their fallback. The inserted try block calls throwOnError with its original
   * arguments via $proceed($$) and adds work only on the exception path.
   */
  private boolean patchThrowOnError(CtMethod method) throws CannotCompileException {
    return MongoInstrumentationHelper.replaceMethodCall(method, "com.mongodb.CommandResult", "throwOnError",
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
  }

}
