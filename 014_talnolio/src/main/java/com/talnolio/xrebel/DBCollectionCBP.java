/*
 * Patches the MongoDB DBCollection class with Javassist so that command failures inside aggregate,
 * group, distinct, getCount, findAndModify and mapReduce are passed to the MongoDB collector and
 * then rethrown. process runs the six instrument steps in a fixed order. Each step looks up one or
 * more overloads by JVM descriptor and rewrites the calls to CommandResult.throwOnError inside
 * them. For aggregate and getCount, when that rewrite returns false, a catch for Exception
 * covering the whole method is added instead. findMethod takes the first descriptor that is
 * present, so table order decides which overload is patched.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class DBCollectionCBP extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getLogger("DBCollectionCBP");

  private static final String[] AGGREGATE_SIGNATURES = new String[] {
      "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
      "(Lcom/mongodb/DBObject;[Lcom/mongodb/DBObject;)Lcom/mongodb/AggregationOutput;"
  };

  private static final String[] GET_COUNT_SIGNATURES = new String[] {
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;JLjava/util/concurrent/TimeUnit;Ljava/lang/Object;)J",
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;JLjava/util/concurrent/TimeUnit;)J",
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJ)J"
  };

  private static final String[] DISTINCT_SIGNATURES = new String[] {
      "(Ljava/lang/String;Lcom/mongodb/DBObject;Lcom/mongodb/ReadPreference;)Ljava/util/List;",
      "(Ljava/lang/String;Lcom/mongodb/DBObject;)Ljava/util/List;"
  };

  private static final String[] FIND_AND_MODIFY_SIGNATURES = new String[] {
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZJLjava/util/concurrent/TimeUnit;)Lcom/mongodb/DBObject;",
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;"
  };

  private static final String[] GROUP_SIGNATURES = new String[]{
      "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
      "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Ljava/lang/String;)Lcom/mongodb/DBObject;"
  };

  private static final String[] GROUP_COMMAND_SIGNATURES = new String[]{
      "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
      "(Lcom/mongodb/GroupCommand;)Lcom/mongodb/DBObject;"
  };

  /**
   * Source text that reaches the collector, built once when the class loads and spliced into every
   * generated body below.
   */
  private static final String COLLECTOR = inject(MongoDBCollector.class);

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // An exception from any step propagates, and the later steps do not run.
    instrumentAggregate(ctClass, pool);
    instrumentGroup(ctClass);
    instrumentDistinct(ctClass);
    instrumentGetCount(ctClass, pool);
    instrumentFindAndModify(ctClass);
    instrumentMapReduce(ctClass);
  }

  /**
   * Both group lookups run on their own, so a class with overloads from both tables gets two
   * wrapped methods. Only the first lookup warns when nothing matches.
   */
  private void instrumentGroup(CtClass ctClass) throws CannotCompileException {
    CtMethod method = findMethod("group", GROUP_SIGNATURES, ctClass, true);
    if (method != null) {
      wrapThrowOnError(method);
    }

    method = findMethod("group", GROUP_COMMAND_SIGNATURES, ctClass, false);
    if (method != null) {
      wrapThrowOnError(method);
    }
  }

  private void instrumentAggregate(CtClass ctClass, ClassPool pool) throws CannotCompileException, NotFoundException {
    // No warning is logged if no aggregate overload exists.
    CtMethod method = findMethod("aggregate", AGGREGATE_SIGNATURES, ctClass, false);
    if (method != null && !wrapThrowOnError(method)) {
      // $e is the caught exception in a Javassist catch body. The trailing return null gives the
      // compiler a value of the method's object return type, because it does not treat the rethrow
      // call as ending the block.
      String body = "{  $e.getStackTrace();  " + COLLECTOR + ".registerException($e);  " + Rethrower.class.getName() + ".rethrow($e);  return null;}";

      method.addCatch(body, pool.get("java.lang.Exception"));
    }

  }

  private void instrumentDistinct(CtClass ctClass) throws CannotCompileException {
    CtMethod method = findMethod("distinct", DISTINCT_SIGNATURES, ctClass, true);
    if (method != null) {
      wrapThrowOnError(method);
    }
  }

  private void instrumentGetCount(CtClass ctClass, ClassPool pool) throws CannotCompileException, NotFoundException {
    CtMethod method = findMethod("getCount", GET_COUNT_SIGNATURES, ctClass, false);
    if (method != null && !wrapThrowOnError(method)) {
      // Same catch as for aggregate, but getCount returns long, so the dummy return must be 0L
      // rather than null.
      String body = "{  $e.getStackTrace();  " + COLLECTOR + ".registerException($e);  " + Rethrower.class.getName() + ".rethrow($e);  return 0L;}";

      method.addCatch(body, pool.get("java.lang.Exception"));
    }
  }

  private void instrumentFindAndModify(CtClass ctClass) throws CannotCompileException {
    CtMethod method = findMethod("findAndModify", FIND_AND_MODIFY_SIGNATURES, ctClass, true);
    if (method != null) {
      wrapThrowOnError(method);
    }
  }

  /**
   * Unlike findMethod, both mapReduce overloads are tried and each one found is wrapped. A missing
   * one is skipped without logging.
   */
  private void instrumentMapReduce(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod mapReduce = ctClass.getMethod("mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;");
      wrapThrowOnError(mapReduce);
    } catch (NotFoundException e) {}

    try {
      CtMethod mapReduce = ctClass.getMethod("mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;");
      wrapThrowOnError(mapReduce);
    } catch (NotFoundException e) {}
  }

  /**
   * Tries the descriptors in array order and stops at the first that resolves; getMethod also
   * finds inherited methods. For getCount on a class with both the 8-argument and the 4-argument
   * overload, only the 8-argument one is returned. Returns null if none match, and logs a warning
   * only when warn is true.
   */
  private CtMethod findMethod(String name, String[] signatures, CtClass ctClass, boolean warn) {
    CtMethod method = null;
    for (String signature : signatures) {
      try {
        method = ctClass.getMethod(name, signature);
        break;
      } catch (NotFoundException e) {
        continue;
      }      
    }
    if (warn && method == null) {
      LOG.warn("No {} method found in DBCollection", name);
    }
    return method;
  }

  /**
   * Replaces each call to CommandResult.throwOnError in the method with a try block. The block
   * runs the original call via $proceed($$), registers any Exception with the collector and
   * rethrows it. The boolean comes straight from MongoPatchUtil.replaceMethodCall.
   */
  private boolean wrapThrowOnError(CtMethod method) throws CannotCompileException {
    return MongoPatchUtil.replaceMethodCall(method, "com.mongodb.CommandResult", "throwOnError", "{  try {    $proceed($$);  } catch (Exception e) {    e.getStackTrace();    " + COLLECTOR + ".registerException(e);    " + Rethrower.class.getName() + ".rethrow(e);  }}");
  }

}
