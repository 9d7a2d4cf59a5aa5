/*
 * Makes a result-iterator class implement XrTrackable. It adds a tracker field with a setter, and
 * after each next() returns it hands the tracker and the returned value to
 * XrResultTracker.trackSingleResult. The tracker is not created here; it arrives through
 * __xr__setTracker, which the rows hook in CouchbaseResultTrackingAdapter calls.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrResultTracker;
import com.talnolio.xrebel.couchbase.sdk.tracker.XrTrackable;

/**
 * Adds a result tracker that records each result returned by next().
 */
public class ResultTrackingAdapter extends InterfaceAddingCBP {

  private static final String trackerClassName = XrResultTracker.class.getName();

  public ResultTrackingAdapter() {
    super(XrTrackable.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Lets the injected source resolve simple names from the tracker package.
    pool.importPackage("com.talnolio.xrebel.couchbase.sdk.tracker");
    super.addInterface(pool, ctClass);

    ctClass.addField(CtField.make("private " + trackerClassName + " __xr__invocation_tracker;", ctClass));
    ctClass.addMethod(CtMethod.make("public void __xr__setTracker(" //
                                    + trackerClassName + " tracker) {" //
                                    + "  this.__xr__invocation_tracker = tracker;" //
                                    + "}", ctClass));
    // Looks up the no-argument next(); if it is absent, NotFoundException propagates and the whole
    // transformation fails, unlike the logged lookups in CouchbaseResultTrackingAdapter.
    CtMethod method = ctClass.getDeclaredMethod("next", pool.get(new String[] {}));
    // The tracker is passed to a static method rather than dereferenced here, so if next() runs
    // before any setTracker call, trackSingleResult receives null.
    method.insertAfter(trackerClassName + ".trackSingleResult(__xr__invocation_tracker, $_);");

  }

}
