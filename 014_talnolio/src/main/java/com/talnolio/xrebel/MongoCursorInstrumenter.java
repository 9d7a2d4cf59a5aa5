/*
 * Rewrites a cursor class so its fetches and failures are tied to the query that created it. A new
 * field stores that query. Constructors fill the field from the collector's last query and copy
 * the batch size argument into it. Calls to getMore, or to _advance when getMore is absent, first
 * mark this cursor's query as current. Any exception from those calls, or from throwOnQueryFailure
 * when present, is recorded on the query before being rethrown. setBatchSize, when present, keeps
 * the stored batch size in step.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoCursorInstrumenter extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass target) throws CannotCompileException, NotFoundException {
    // These imports let the generated snippets use MongoDBIOQuery and the collector's package by
    // simple name.
    pool.importPackage(MongoDBIOQuery.class.getPackage().getName());
    pool.importPackage(MongoDBCollector.class.getPackage().getName());

    // Holds the query this cursor was created for.
    target.addField(CtField.make("private MongoDBIOQuery __xrQuery;", target));

    for (CtConstructor c : target.getDeclaredConstructors()) {
      // Falls back to the fourth argument when no int parameter is found.
      int batchSizeArgument = 4;
      CtClass[] args = c.getParameterTypes();
      // Constructors with fewer than three parameters are left without the query hook.
      if (args.length >= 3) {
        CtClass intType = pool.getCtClass(int.class.getName());
        for (int i = 0; i < args.length; i++) {
          if (intType.equals(args[i])) {
            // Javassist parameters are 1-based, so index i becomes $(i+1). For example, (String,
            // Object, int) gives $3.
            batchSizeArgument = i + 1;
            break;
          }
        }
        try {
          c.insertBeforeBody(
            " {" +
              "    this.__xrQuery = " + inject(MongoDBCollector.class) + ".findLastQuery();" +
              "    if (this.__xrQuery != null) {" +
              "      this.__xrQuery.batchSize = $" + batchSizeArgument + ";" +
              "    }" +
              "  } ");
        }
        catch (CannotCompileException e) {
          // A failed hook is only traced, and that constructor stays unmodified. The other
          // constructors are still processed.
          log.trace("Failed to compile: " + target.getName() + ": " + e, e);
        }
      }
    }

    CtClass exception = pool.get("java.lang.Exception");

    try {
      CtMethod m = target.getDeclaredMethod("getMore");
      addErrorCatch(m, exception);
      m.insertBefore(inject(MongoDBCollector.class) + ".setCurrentQuery(this.__xrQuery);");
    } catch (NotFoundException e) {
      // When neither getMore nor _advance exists, this lookup's NotFoundException escapes process.
      CtMethod m = target.getDeclaredMethod("_advance");
      addErrorCatch(m, exception);
      m.insertBefore(inject(MongoDBCollector.class) + ".setCurrentQuery(this.__xrQuery);");
    }

    try {
      CtMethod m = target.getDeclaredMethod("setBatchSize");
      // $1 is taken as the new batch size. The null check covers cursors whose constructor set no
      // query.
      m.insertBefore("{if(this.__xrQuery != null) this.__xrQuery.batchSize=$1;}");
    }
    catch (NotFoundException e) {
      // OK
    }

    try {
      CtMethod m = target.getDeclaredMethod("throwOnQueryFailure");
      addErrorCatch(m, exception);
    }
    catch (NotFoundException e) {
      // OK
    }
  }

  /**
   * Only the first exception is kept on the query, so a later wrapped failure does not overwrite
   * the original cause. Rethrower then rethrows it, so the method still fails as before.
   */
  private void addErrorCatch(CtMethod m, CtClass exception) throws CannotCompileException {
    m.addCatch( "{" +
        "  $e.getStackTrace();" +
        "  if (this.__xrQuery != null && this.__xrQuery.exception == null) {" +
        "    this.__xrQuery.exception = $e;" +
        "  }" +
        "  "+Rethrower.class.getName()+".rethrow($e);" +
        "  return;" +
        "}", exception);
  }
}
