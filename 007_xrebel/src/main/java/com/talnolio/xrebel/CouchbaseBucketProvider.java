/*
 * Rewrites a Couchbase bucket class so that its data operations report to CouchbaseCollector, and
 * adds a helper that looks up a view definition. For each listed operation name, every declared
 * overload is copied via JavassistNames.copyMethod. Its body is then replaced with a wrapper that
 * times the call and registers the name, elapsed time, the bucket, boxed arguments, and the result
 * or RuntimeException. The superclass, given the XrCouchbaseBucket name, does its own addInterface
 * work before __xr__getViewDef is added.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.com.google.common.base.Joiner;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;

import java.util.List;

public class CouchbaseBucketProvider extends InterfaceAddingCBP {
  private static final Logger logger = LoggerFactory.getLogger("Couchbase");

  public CouchbaseBucketProvider() {
    super(XrCouchbaseBucket.class.getName());
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // These imports let the injected source refer to classes in these packages by simple name, as
    // the wrapper bodies do.
    pool.importPackage("com.talnolio.xrebel.couchbase.sdk");
    pool.importPackage("com.talnolio.xrebel.sdk.time");
    
    instrumentAll(cc, "get");
    instrumentAll(cc, "getFromReplica");
    instrumentAll(cc, "getAndLock");
    instrumentAll(cc, "getAndTouch");
    instrumentAll(cc, "insert");
    instrumentAll(cc, "upsert");
    instrumentAll(cc, "replace");
    instrumentAll(cc, "remove");
    // exists keeps a boolean result variable that is boxed to Boolean before it is registered;
    // every other name stores its result as Object.
    instrumentMethods(cc, "exists", "boolean");
    instrumentAll(cc, "query");
    instrumentAll(cc, "unlock");
    instrumentAll(cc, "touch");
    instrumentAll(cc, "counter");
    instrumentAll(cc, "append");
    instrumentAll(cc, "prepend");
    
    super.addInterface(pool, cc);
    
    String viewDefClassName = CouchbaseViewDef.class.getName();
    // Uses a raw List with an explicit cast because the Javassist source compiler does not accept
    // generics. Returns null when the design document or a view with that exact name is absent;
    // e.g. views [a, b] with viewName b yield a CouchbaseViewDef of b's map and reduce.
    CtMethod newMethod = CtMethod.make("public "+viewDefClassName+" __xr__getViewDef(String designName, boolean isDevelopment, String viewName) {"
        + "  com.couchbase.client.java.view.DesignDocument design = bucketManager().getDesignDocument(designName, isDevelopment);"
        + "  if (design == null) { return null; }"
        + "  java.util.List views = design.views();"
        + "  for (int i = 0; i < views.size(); i++) {"
        + "    com.couchbase.client.java.view.View view = (com.couchbase.client.java.view.View) views.get(i);"
        + "    if (view != null && view.name() != null && view.name().equals(viewName)) {"
        + "      return new "+viewDefClassName+"(view.map(), view.reduce());"
        + "    }"
        + "  }"
        + "  return null;"
        + "}", cc);
    cc.addMethod(newMethod);
  }

  private void instrumentAll(CtClass cc, String methodName) {
    instrumentMethods(cc, methodName, "Object");
  }

  /**
   * A NotFoundException, whether from the name lookup or from resolving a parameter type, ends
   * work on that name and skips its remaining overloads; a CannotCompileException skips only the
   * overload that failed.
   */
  private void instrumentMethods(CtClass cc, String methodName, String resultClass) {
    try {
      CtMethod[] methods = cc.getDeclaredMethods(methodName);
      for (CtMethod method : methods) {
        try {
          // The replacement body calls this copy with the same arguments ($$), so the copy carries
          // the call's real work.
          CtMethod copiedMethod = JavassistNames.copyMethod(method);
          final CtClass[] paramTypes = method.getParameterTypes();
          final List params = ArrayListFactory.newList();
          for (int i = 0; i < paramTypes.length; i++) {
            // $1, $2 and so on are Javassist parameter references; primitives are boxed to fit the
            // Object[], e.g. (String, long) gives new Object[] {$1,new Long($2)}.
            params.add(boxValue("$" + (i + 1), paramTypes[i].getName()));
          }
          String arguments = " new Object[] {" + Joiner.on(",").join(params) + "}";
          // RuntimeExceptions are registered with a null result and rethrown; checked exceptions
          // and Errors pass through unregistered. startCall runs before timing begins.
          method.setBody("{"
              + "  CouchbaseCollector.getInstance().startCall();"
              + "  Stopwatch __xr__watch = new Stopwatch();"
              + "  " + resultClass + " result;"
              + "  try {"
              + "     result = " + copiedMethod.getName() + "($$);"
              + "  } catch (RuntimeException e) {"
              + "    e.getStackTrace();"
              + "    CouchbaseCollector.getInstance().registerCall(\""+methodName+"\", __xr__watch.stop(), "
              + "      ("+XrCouchbaseBucket.class.getName()+") this, "+arguments+", null, e);"
              + "    throw e;"
              + "  }"
              + "  CouchbaseCollector.getInstance().registerCall(\""+methodName+"\", __xr__watch.stop(), "
              + "    ("+XrCouchbaseBucket.class.getName()+") this, "+arguments+", "+ boxValue("result", resultClass)+", null);"
              + "  return result;"
              + "}");
        } catch (CannotCompileException e) {
          logger.error("Failed to patch method " + methodName, e);
        }
      }
    
    } catch (NotFoundException e) {
      logger.warn("Failed to find any methods with name " + methodName);
    }
  }
  
  /**
   * Only long, boolean and int are boxed; any other type name, e.g. Object for results, is
   * returned unchanged.
   */
  private String boxValue(String value, String typeName) {
    if (typeName.equals("long")) {
      return "new Long(" + value + ")";
    } else if (typeName.equals("boolean")) {
      return "new Boolean(" + value + ")";
    } else if (typeName.equals("int")) {
      return "new Integer(" + value + ")";
    } else {
      return value;
    }
  }
}
