/*
 * Makes a class implement XrTrackable, so that it can receive a tracker through __xr__setTracker
 * and report each value its no-argument next() returns. This is the receiving side of
 * CouchbaseResultTrackerCBP, which sets the tracker on the objects returned by rows(long,
 * TimeUnit).
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrResultTracker;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrTrackable;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class CouchbaseTrackableCBP extends InterfaceAddingCBP {
  private static final String trackerClassName = XrResultTracker.class.getName();

  public CouchbaseTrackableCBP() {
    super(XrTrackable.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    pool.importPackage("com.talnolio.xrebel.couchbase.sdk.tracker");
    super.addInterface(pool, clazz);

    clazz.addField(CtField.make("private " + trackerClassName + " __xr__invocation_tracker;", clazz));

    clazz.addMethod(CtMethod.make("public void __xr__setTracker(" + trackerClassName + " tracker) {" +
        "  this.__xr__invocation_tracker = tracker;" +
        "}", clazz));

    // Only the no-argument next() is patched. If the class lacks it, NotFoundException propagates
    // out of addInterface.
    CtMethod nextMethod = clazz.getDeclaredMethod("next", pool.get(new String[0]));
    // The field is passed to the static trackSingleResult rather than used as the call's target.
    // The inserted call therefore runs even when no tracker has been set, and in that case it
    // passes null.
    nextMethod.insertAfter(trackerClassName + ".trackSingleResult(__xr__invocation_tracker, $_);");
  }
}
