/*
 * Instruments a cursor class so each cursor remembers the query it was created for. A new
 * __xrQuery field is filled in qualifying constructors from MongoDBCollector's last query,
 * together with a batch size taken from a constructor argument. Later, fetching more results
 * through getMore, or through _advance when getMore is absent, first makes that query current in
 * the collector. Failures in that method or in throwOnQueryFailure are recorded on the query and
 * rethrown, and setBatchSize, when present, keeps the recorded batch size in step.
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
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBCollector;
import com.talnolio.xrebel.sdk.io.mongodb.MongoDBIOQuery;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class MongoDBCursorEnhancer
  extends AbstractBytecodeTransformer
{
  private static final Logger log = LoggerFactory.getLogger("MongoDB");

  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage(MongoDBIOQuery.class.getPackage().getName());
    pool.importPackage(MongoDBCollector.class.getPackage().getName());
    
    clazz.addField(CtField.make("private MongoDBIOQuery __xrQuery;", clazz));
    
    CtConstructor[] ctrs = clazz.getDeclaredConstructors();
    for (int j = 0; j < ctrs.length; j++) {
      
      // Javassist index ($n) of the constructor parameter that carries the batch size: the first int parameter
      int batchSize = 4;
      // Constructors with fewer than three parameters get no code and leave __xrQuery null, which
      // the null checks in the later inserted code allow for. The index is 1-based: for parameters
      // (A, B, int, C) the loop stops at i = 2 and the code reads $3.
      CtClass[] params = ctrs[j].getParameterTypes();
      if (params.length >= 3) {
        CtClass intClass = pool.getCtClass(int.class.getName()); int i;
        for (i = 0; i < params.length; i++) {
          if (intClass.equals(params[i])) {
            batchSize = i + 1;
            break;
          } 
        } 
        try {
          // A constructor whose inserted code does not compile is left unchanged, with only a
          // trace log. This happens, for instance, when it has exactly three parameters and no
          // int, so $4 does not exist.
          ctrs[j].insertBeforeBody(
              " {    this.__xrQuery = MongoDBCollector.getInstance().findLastQuery();    if (this.__xrQuery != null) {      this.__xrQuery.batchSize = $" + batchSize + "; " + "   } " + " } ");
        }
        catch (CannotCompileException e) {
          log.trace("Failed to compile: " + clazz.getName() + ": " + e, e);
        } 
      } 
    } 
    
    CtClass thrown = pool.get("java.lang.Exception");
    try {
      // If neither getMore nor _advance exists, the NotFoundException from the fallback lookup
      // leaves process.
      CtMethod getMoreMethod = clazz.getDeclaredMethod("getMore");
      addQueryErrorCatch(getMoreMethod, thrown);
      getMoreMethod.insertBefore("MongoDBCollector.getInstance().setCurrentQuery(this.__xrQuery);");
    }
    catch (NotFoundException e) {
      CtMethod getMoreMethod = clazz.getDeclaredMethod("_advance");
      addQueryErrorCatch(getMoreMethod, thrown);
      getMoreMethod.insertBefore("MongoDBCollector.getInstance().setCurrentQuery(this.__xrQuery);");
    } 

    
    try {
      clazz.getDeclaredMethod("setBatchSize").insertBefore("{if(this.__xrQuery != null) this.__xrQuery.batchSize=$1;}");
    }
    catch (NotFoundException notFoundException) {}

    
    try {
      addQueryErrorCatch(clazz.getDeclaredMethod("throwOnQueryFailure"), thrown);
    }
    catch (NotFoundException notFoundException) {}
  }


  
  private void addQueryErrorCatch(CtMethod method, CtClass thrown) throws CannotCompileException {
    // Only the first exception is kept on a query before rethrow passes $e on. The trailing return
    // is there because Javassist requires a catch body to end in return or throw.
    method.addCatch("{  $e.getStackTrace();  if (this.__xrQuery != null && this.__xrQuery.exception == null) {    this.__xrQuery.exception = $e;  }  " + Rethrower.class
        .getName() + ".rethrow($e);" + "  return;" + "}", thrown);
  }
}
