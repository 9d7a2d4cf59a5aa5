/*
 * Declares a single method through which an implementing object receives an XrResultTracker.
 */
package com.talnolio.xrebel.couchbase.sdk.tracker;

public interface XrTrackable {

    public void __xr__setTracker(XrResultTracker tracker);
}
