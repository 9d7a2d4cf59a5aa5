package com.talnolio.xrebel.sdk.io.couchbase.tracker;

/**
 * Provides means for Couch client to set the result tracker.
 */
public interface XrTrackable {

	/**
	 * The implementing client stores this tracker and reports fetched results through it.
	 */
	public void __xr__setTracker(XrResultTracker tracker);
}
