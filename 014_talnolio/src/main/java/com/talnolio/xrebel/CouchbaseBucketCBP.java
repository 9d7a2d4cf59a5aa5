/*
 * Rewrites a Couchbase bucket class so that each call to its listed data and query operations is
 * reported to CouchbaseCollector with its duration, arguments, and either its result or the
 * exception it threw. For each declared overload, wrapMethodsReturning copies the method to keep
 * its original body. It then replaces the original body with a wrapper that starts a call, times
 * the copy and registers the outcome. After the wrapping, the class is made to implement
 * XrCouchbaseBucket. It also gains a method that looks up a view's map and reduce functions by
 * design document name.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Joiner;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.List;

public class CouchbaseBucketCBP extends InterfaceAddingCBP {

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");

  public CouchbaseBucketCBP() {
    super(XrCouchbaseBucket.class.getName());
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    // The wrapper bodies name Stopwatch by its simple name, which compiles only because these
    // packages are imported into the pool.
    pool.importPackage("com.talnolio.xrebel.couchbase.sdk");
    pool.importPackage("com.talnolio.xrebel.sdk.time");

    // Each name covers every overload declared under it. A failure to compile one overload is
    // logged, and the remaining overloads and names are still processed.
    wrapMethods(clazz, "get");
    wrapMethods(clazz, "getFromReplica");
    wrapMethods(clazz, "getAndLock");
    wrapMethods(clazz, "getAndTouch");
    wrapMethods(clazz, "insert");
    wrapMethods(clazz, "upsert");
    wrapMethods(clazz, "replace");
    wrapMethods(clazz, "remove");
    // exists returns a primitive boolean, so its result must be held in a boolean local and boxed
    // before it is recorded. The other operations hold their result in an Object local.
    wrapMethodsReturning(clazz, "exists", "boolean");
    wrapMethods(clazz, "query");
    wrapMethods(clazz, "unlock");
    wrapMethods(clazz, "touch");
    wrapMethods(clazz, "counter");
    wrapMethods(clazz, "append");
    wrapMethods(clazz, "prepend");

    super.addInterface(pool, clazz);

    String viewDefinitionType = CouchbaseViewDef.class.getName();
    // Returns null when bucketManager() finds no design document, or when none of its views has
    // exactly the given name. Otherwise it wraps the map and reduce texts of the first matching
    // view.
    clazz.addMethod(CtMethod.make("public " + viewDefinitionType + " __xr__getViewDef(String designName, boolean isDevelopment, String viewName) {" +
        "  com.couchbase.client.java.view.DesignDocument design = bucketManager().getDesignDocument(designName, isDevelopment);" +
        "  if (design == null) { return null; }" +
        "  java.util.List views = design.views();" +
        "  for (int i = 0; i < views.size(); i++) {" +
        "    com.couchbase.client.java.view.View view = (com.couchbase.client.java.view.View) views.get(i);" +
        "    if (view != null && view.name() != null && view.name().equals(viewName)) {" +
        "      return new " + viewDefinitionType + "(view.map(), view.reduce());" +
        "    }" +
        "  }" +
        "  return null;" +
        "}", clazz));
  }

  private void wrapMethods(CtClass clazz, String name) {
    wrapMethodsReturning(clazz, name, "Object");
  }

  /**
   * returnType is the Java source type of the local that holds the result. boxArgument boxes that
   * local for recording, so it must be one of the type names boxArgument knows, or Object.
   */
  private void wrapMethodsReturning(CtClass clazz, String name, String returnType) {
    try {
      for (CtMethod originalMethod : clazz.getDeclaredMethods(name)) {
        try {
          // the copy keeps the original body; the original is rewritten to time and record the call
          CtMethod newMethod = JavassistNames.copyMethod(originalMethod);

          CtClass[] argTypes = originalMethod.getParameterTypes();
          List args = ListFactory.newArrayList();
          for (int i = 0; i < argTypes.length; i++) {
            // Javassist names parameters $1, $2 and so on. For a method taking (String, long,
            // TimeUnit), the array text becomes new Object[] {$1,new Long($2),$3}.
            args.add(boxArgument("$" + (i + 1), argTypes[i].getName()));
          }
          // A method with no parameters yields new Object[] {}.
          String argStr = " new Object[] {" + Joiner.on(",").join(args) + "}";

          // startCall runs before the original work. If the copy throws a RuntimeException,
          // registerCall gets a null result and that exception, and the exception is then rethrown
          // unchanged. Otherwise registerCall gets the boxed result and a null exception. $$
          // forwards every wrapper parameter to the copy. Checked exceptions and Errors pass
          // through without being registered.
          originalMethod.setBody("{" +
              "  " + inject(CouchbaseCollector.class) + ".startCall();" +
              "  Stopwatch __xr__watch = new Stopwatch();" +
              "  " + returnType + " result;" +
              "  try {" +
              "     result = " + newMethod.getName() + "($$);" +
              "  } catch (RuntimeException e) {" +
              "    e.getStackTrace();" +
              "    " + inject(CouchbaseCollector.class) + ".registerCall(\"" + name + "\", __xr__watch.stop(), " +
              "      (" + XrCouchbaseBucket.class.getName() + ") this, " + argStr + ", null, e);" +
              "    throw e;" +
              "  }" +
              "  " + inject(CouchbaseCollector.class) + ".registerCall(\"" + name + "\", __xr__watch.stop(), " +
              "    (" + XrCouchbaseBucket.class.getName() + ") this, " + argStr + ", " + boxArgument("result", returnType) + ", null);" +
              "  return result;" +
              "}");
        } catch (CannotCompileException e) {
          logger.error("Failed to patch method " + name, e);
        }
      }
    } catch (NotFoundException e) {
      logger.warn("Failed to find any methods with name " + name);
    }
  }

  /**
   * Returns a source fragment that boxes only long, boolean and int. For example, ("$2", "long")
   * gives new Long($2). Any other type name, including other primitives, comes back unchanged.
   */
  private String boxArgument(String arg, String type) {
    if (type.equals("long")) {
      return "new Long(" + arg + ")";
    } else if (type.equals("boolean")) {
      return "new Boolean(" + arg + ")";
    } else if (type.equals("int")) {
      return "new Integer(" + arg + ")";
    }
    return arg;
  }
}
