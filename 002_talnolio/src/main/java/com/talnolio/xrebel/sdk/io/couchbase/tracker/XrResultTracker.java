/*
 * Keeps a running count of fetched results: a list adds its size, a single non-null result adds
 * one, and null inputs add nothing.
 */
package com.talnolio.xrebel.sdk.io.couchbase.tracker;

import java.util.List;

/**
 * Helper class for tracking fetched results.
 */
public class XrResultTracker {

	private int counter = 0;

	public XrResultTracker() {
	}

	public void trackResultList(List list) {
		if (list != null) {
			counter += list.size();
		}
	}

	public static void trackSingleResult(XrResultTracker tr, Object result) {
		if (tr != null && result != null) {
			tr.counter++;
		}
	}

	public int getResultsProcessed() {
		return counter;
	}
}
