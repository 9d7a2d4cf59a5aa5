/*
 * Makes a Couchbase query result class implement XrCouchbaseResult. It injects an XrResultTracker
 * per instance, which every constructor creates. allRows(long, TimeUnit) hands its returned list
 * to that tracker. rows(long, TimeUnit) passes the tracker to its return value when that value is
 * XrTrackable, so rows iterated later are counted by the same tracker. __xr__getSize then reports
 * the tracker's count of processed results. If either overload is missing, this is logged and
 * instrumentation continues without it.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtConstructor;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseErrorToExceptionConverter;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrResultTracker;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrTrackable;

/**
 * Adds to Couchbase results convenience functions XR needs.
 */
public class CouchbaseResultTrackingAdapter extends InterfaceAddingCBP {

  private static final Logger LOG = LoggerFactory.getLogger("Couchbase");

  public CouchbaseResultTrackingAdapter() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, ctClass);

    final String name = XrResultTracker.class.getName();
    // The field has to be added before the constructor and method bodies below are compiled,
    // because they refer to it by name.
    ctClass.addField(CtField.make("private " + name + " __xr__invocation_tracker;", ctClass));
    CtConstructor[] constructors = ctClass.getConstructors();
    for (CtConstructor constructor : constructors) {
      // Every constructor gets this assignment, so the tracker exists whichever constructor built
      // the object; allRows and __xr__getSize dereference it.
      constructor.insertAfter("__xr__invocation_tracker = new " + name + "();");
    }

    ctClass.addMethod(CtMethod.make("public int __xr__getSize() {" //
                                    + "  return __xr__invocation_tracker.getResultsProcessed();" //
                                    + "}", ctClass));
    // Returns null when error() gives null. Otherwise it formats the code and msg fields; for
    // example, code 4000 with msg "syntax error" becomes "Code 4000: syntax error", which is then
    // handed to the converter. The format arguments are an explicit Object[] because Javassist's
    // source compiler does not expand varargs.
    ctClass.addMethod(CtMethod.make("public RuntimeException __xr__getErrorsAsException() {" //
                                    + "  com.couchbase.client.java.document.json.JsonObject err = error();" //
                                    + "  if (err == null) { return null; }" //
                                    + "  String errorMessage = String.format(\"Code %s: %s\", new Object[]{err.get(\"code\"), err.get(\"msg\")});" //
                                    + "  return " //
                                    + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorToException(errorMessage, 2);" //
                                    + "}", ctClass));
    // Each lookup catches its own NotFoundException, so a result class lacking one overload still
    // gets the interface, the field and the two methods above.
    instrumentAllRows(pool, ctClass);
    instrumentRows(pool, ctClass);
  }

  private static void instrumentRows(final ClassPool pool, final CtClass ctClass) throws CannotCompileException {
    try {
      final CtMethod m = ctClass.getDeclaredMethod("rows",
                                                   pool.get(new String[] {
                                                     "long",
                                                     "java.util.concurrent.TimeUnit"
                                                   }));
      String name = XrTrackable.class.getName();
      // $_ is the value rows returned. Only values made XrTrackable receive the tracker; other
      // return types are left alone.
      m.insertAfter("{ " + " if ($_ instanceof " + name + ") {" + "    ((" + name + ") $_).__xr__setTracker(__xr__invocation_tracker);" + "  }" + "}");
    } catch (NotFoundException e) {
      LOG.error("Not found rows(long, TimeUnit): {}", e.toString());
    }
  }

  private static void instrumentAllRows(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      final CtMethod m = ctClass.getDeclaredMethod("allRows", pool.get(new String[] {
        "long", "java.util.concurrent.TimeUnit"
      }));
      // The whole returned list is passed to the tracker at once, in contrast to per-row tracking
      // through rows().
      m.insertAfter("__xr__invocation_tracker.trackResultList($_);");
    } catch (NotFoundException e) {
      LOG.error("Not found allRows(long, TimeUnit): {}", e.toString());
    }
  }

}
