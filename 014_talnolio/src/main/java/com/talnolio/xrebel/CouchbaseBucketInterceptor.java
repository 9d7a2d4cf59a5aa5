/*
 * Rewrites a bucket class's data methods so each call is timed and reported to CouchbaseCollector
 * with the method name, the bucket, its arguments, and either its result or the runtime exception
 * it threw. Each overload's original code stays in a copy, and the new body calls that copy. After
 * the wrapping, the superclass step runs with XrCouchbaseBucket's name, and a __xr__getViewDef
 * method is added.
 */
package com.talnolio.xrebel;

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

public class CouchbaseBucketInterceptor extends InterfaceAddingCBP {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  public CouchbaseBucketInterceptor() {
    super(XrCouchbaseBucket.class.getName());
  }

  @Override
  protected void addInterface(ClassPool classPool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The generated bodies name Stopwatch without a package, and these imports let Javassist
    // resolve short names from the two packages.
    classPool.importPackage("com.talnolio.xrebel.couchbase.sdk");
    classPool.importPackage("com.talnolio.xrebel.sdk.time");

    wrapCalls(ctClass, "get");
    wrapCalls(ctClass, "getFromReplica");
    wrapCalls(ctClass, "getAndLock");
    wrapCalls(ctClass, "getAndTouch");
    wrapCalls(ctClass, "insert");
    wrapCalls(ctClass, "upsert");
    wrapCalls(ctClass, "replace");
    wrapCalls(ctClass, "remove");
    // exists uses boolean as the result type so the generated local matches its primitive return,
    // and the result is boxed to Boolean before reporting.
    wrapMethod(ctClass, "exists", "boolean");
    wrapCalls(ctClass, "query");
    wrapCalls(ctClass, "unlock");
    wrapCalls(ctClass, "touch");
    wrapCalls(ctClass, "counter");
    wrapCalls(ctClass, "append");
    wrapCalls(ctClass, "prepend");

    super.addInterface(classPool, ctClass);

    // adds a method that looks up a view definition by design document and view name
    String viewDefClass = CouchbaseViewDef.class.getName();
    String couchbaseMethod =
          "public " + viewDefClass + " __xr__getViewDef(String designName, boolean isDevelopment, String viewName) {"
        +  "  com.couchbase.client.java.view.DesignDocument design = bucketManager().getDesignDocument(designName, isDevelopment);"
        +  "  if (design == null) { return null; }"
        +  "  java.util.List views = design.views();"
        +  "  for (int i = 0; i < views.size(); i++) {"
        +  "    com.couchbase.client.java.view.View view = (com.couchbase.client.java.view.View) views.get(i);"
        +  "    if (view != null && view.name() != null && view.name().equals(viewName)) {"
        +  "      return new " + viewDefClass + "(view.map(), view.reduce());"
        +  "    }"
        +  "  }"
        +  "  return null;"
        + "}";
    // The generated method returns null when bucketManager() gives no design document or no view
    // has the name; otherwise the first view whose non-null name equals viewName supplies the map
    // and reduce values.
    CtMethod couchbaseViewDefGetter = CtMethod.make(couchbaseMethod, ctClass);
    ctClass.addMethod(couchbaseViewDefGetter);
  }

  private void wrapCalls(CtClass ctClass, String methodName) {
    wrapMethod(ctClass, methodName, "Object");
  }

  /**
   * Handles every declared overload of methodName. The generated body calls startCall, starts a
   * Stopwatch and calls the copy with the original arguments ($$). A RuntimeException is reported
   * with a null result and rethrown. A normal return is reported with the boxed result and a null
   * error. Checked exceptions pass through without a registerCall. A compile failure skips only
   * that overload. A NotFoundException from the lookup or from parameter types ends the loop for
   * this name with a warning.
   */
  private void wrapMethod(CtClass ctClass, String methodName, String resultType) {
    try {
      for (CtMethod origMethod : ctClass.getDeclaredMethods(methodName)) {
        try {
          CtMethod copy = JavassistNames.copyMethod(origMethod);
          CtClass[] parameters = origMethod.getParameterTypes();

          List<String> args = ListFactory.newList();
          for (int i = 0; i < parameters.length; i++) {
            args.add(boxArgument("$" + (i + 1), parameters[i].getName()));
          }
          // For parameters (String, int) this gives " new Object[] {$1,new Integer($2)}"; with no
          // parameters it gives " new Object[] {}".
          String argsList = " new Object[] {" + com.talnolio.xrebel.bundled.com.google.common.base.Joiner.on(",").join(args) + "}";

          String methodBody =
              "{"
            +   "  " + inject(CouchbaseCollector.class) + ".startCall();"
            +   "  Stopwatch __xr__watch = new Stopwatch();"
            +   "  " + resultType + " result;"
            +   "  try {"
            +   "     result = " +  copy.getName() + "($$);"
            +   "  } catch (RuntimeException e) {"
            +   "    e.getStackTrace();"
            +   "    " + inject(CouchbaseCollector.class) + ".registerCall(\"" + methodName + "\", __xr__watch.stop(),"
            +   "       (" + XrCouchbaseBucket.class.getName() + ") this, " + argsList + ", null, e);"
            +   "    throw e;"
            +   "  }"
            +   "  " + inject(CouchbaseCollector.class) + ".registerCall(\"" + methodName + "\", __xr__watch.stop(), "
            +   "    (" + XrCouchbaseBucket.class.getName() + ") this, " + argsList + ", " + boxArgument("result", resultType) + ", null);"
            +   "  return result;"
            + "}";

          origMethod.setBody(methodBody);
        } catch (CannotCompileException e) {
          log.error("Failed to patch method " + methodName, e);
        }
      }
    } catch (NotFoundException e) {
      log.warn("Failed to find any methods with name " + methodName);
    }
  }

  /**
   * Boxes only long, boolean and int by wrapping the expression in a constructor, so ("$2", "int")
   * gives "new Integer($2)". Any other type name returns param unchanged.
   */
  private String boxArgument(String param, String phpType) {
    if (phpType.equals("long")) {
      return "new Long(" + param + ")";
    } else if (phpType.equals("boolean")) {
      return "new Boolean(" + param + ")";
    } else if (phpType.equals("int")) {
      return "new Integer(" + param + ")";
    }
    return param;
  }
}
