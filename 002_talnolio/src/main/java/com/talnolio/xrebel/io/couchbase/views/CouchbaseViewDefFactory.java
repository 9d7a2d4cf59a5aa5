/*
 * Starts an asynchronous lookup of a Couchbase view definition for a bucket and a view query by
 * submitting a CouchbaseViewDefTask to the shared executor.
 */
package com.talnolio.xrebel.io.couchbase.views;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseBucket;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseViewQuery;

import java.util.concurrent.Future;

@Singleton
public class CouchbaseViewDefFactory {

	private static final Logger log = LoggerFactory.getLogger("Couchbase");

	private XRebelExecutorService executor;

	@Inject
	public CouchbaseViewDefFactory(XRebelExecutorService executor) {
		this.executor = executor;
	}

	/**
	 * Returns null instead of a Future when building or submitting the task throws, for example
	 * when the executor rejects it, so callers must check for null. The Future itself may also
	 * yield null if the bucket or query was collected first.
	 */
	public Future<CouchbaseViewDef> createViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
		try {
			return submitViewDef(bucket, query);
		} catch (Exception e) {
			log.error("Unable to create lazy view def", e);
			return null;
		}
	}

	private Future<CouchbaseViewDef> submitViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
		CouchbaseViewDefTask viewDefTask = new CouchbaseViewDefTask(bucket, query);

		return executor.getExecutor().submit(viewDefTask);
	}

}
