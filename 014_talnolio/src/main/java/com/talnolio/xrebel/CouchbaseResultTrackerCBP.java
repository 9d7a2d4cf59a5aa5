/*
 * Patches a Couchbase result class so that its size is the number of rows a caller has actually
 * consumed. Each instance gets its own XrResultTracker, created at the end of every constructor.
 * allRows(long, TimeUnit) hands its returned list to that tracker. rows(long, TimeUnit) passes the
 * same tracker to the object it returns when that object implements XrTrackable, which
 * CouchbaseTrackableCBP adds. Errors come from the single JsonObject returned by error().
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
import com.talnolio.xrebel.couchbase.sdk.CouchbaseErrorToExceptionConverter;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseResult;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrResultTracker;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrTrackable;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseResultTrackerCBP extends InterfaceAddingCBP {

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");

  public CouchbaseResultTrackerCBP() {
    super(XrCouchbaseResult.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, clazz);
    String trackerType = XrResultTracker.class.getName();

    // Holds the per-instance tracker that the size method and both patched row accessors share.
    clazz.addField(CtField.make("private " + trackerType + " __xr__invocation_tracker;", clazz));

    for (CtConstructor constructor : clazz.getConstructors()) {
      // insertAfter puts the assignment at the end of every constructor, so the tracker exists
      // before any row accessor can run.
      constructor.insertAfter("__xr__invocation_tracker = new " + trackerType + "();");
    }

    // The size reported is whatever the tracker has counted from rows read through the patched
    // accessors.
    clazz.addMethod(CtMethod.make("public int __xr__getSize() {" +
        "  return __xr__invocation_tracker.getResultsProcessed();" +
        "}", clazz));

    // Formats the one error as Code <code>: <msg> and converts it directly. A null from error()
    // means there is no error.
    clazz.addMethod(CtMethod.make(
        "public RuntimeException __xr__getErrorsAsException() {" +
            "  com.couchbase.client.java.document.json.JsonObject err = error();" +
            "  if (err == null) { return null; }" +
            "  String errorMessage = String.format(\"Code %s: %s\", new Object[]{err.get(\"code\"), err.get(\"msg\")});" +
            "  return " + CouchbaseErrorToExceptionConverter.class.getName() + ".convertErrorToException(errorMessage, 2);" +
            "}", clazz));

    insertTrackerAfterAllRows(pool, clazz);
    insertTrackerAfterRows(pool, clazz);
  }

  private static void insertTrackerAfterRows(ClassPool pool, CtClass clazz) throws CannotCompileException {
    try {
      CtMethod rowsMethod = clazz.getDeclaredMethod("rows", pool.get(new String[]{"long", "java.util.concurrent.TimeUnit"}));
      String trackableType = XrTrackable.class.getName();

      // $_ is the value rows returns. The instanceof check leaves returned objects that do not
      // implement XrTrackable untouched.
      String trackerInitCode = "{" +
          "  if ($_ instanceof " + trackableType + ") {" +
          "    ((" + trackableType + ") $_).__xr__setTracker(__xr__invocation_tracker);" +
          "  }" +
          "}";
      rowsMethod.insertAfter(trackerInitCode);
    } catch (NotFoundException e) {
      // A class without this overload is still patched in every other respect; only rows read
      // through it go uncounted.
      logger.error("Not found rows(long, TimeUnit)", e.toString());
    }
  }

  private static void insertTrackerAfterAllRows(ClassPool pool, CtClass clazz) throws CannotCompileException {
    try {
      CtMethod allRows = clazz.getDeclaredMethod("allRows", pool.get(new String[]{"long", "java.util.concurrent.TimeUnit"}));
      // $_ is the list that allRows returns, handed to the tracker right after the method
      // completes.
      allRows.insertAfter("__xr__invocation_tracker.trackResultList($_);");
    } catch (NotFoundException e) {
      logger.error("Not found allRows(long, TimeUnit)", e.toString());
    }
  }
}
