/*
 * Fetches a view definition on an executor thread from a bucket and a query held weakly, so a
 * pending task does not keep either object reachable. call delegates to loadViewDef, which
 * resolves both references and asks the bucket for the definition by design name, development flag
 * and view name.
 */
package com.talnolio.xrebel.io.couchbase.views;

import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseBucket;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseViewQuery;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

/**
 * Retrieves a CouchbaseViewDef asynchronously.
 * <p/>
 * The bucket and query are held only through weak references, which
 * are cleared as soon as they have been read.
 */
class CouchbaseViewDefTask implements Callable {

	private final WeakReference<XrCouchbaseBucket> bucketRef;
	private final WeakReference<XrCouchbaseViewQuery> queryRef;

	CouchbaseViewDefTask(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
		bucketRef = new WeakReference<XrCouchbaseBucket>(bucket);
		queryRef = new WeakReference<XrCouchbaseViewQuery>(query);
	}

	/**
	 * Returns null when either object has been collected. Because dereference clears both
	 * references, a second call also returns null even if the objects are still alive.
	 */
	public CouchbaseViewDef loadViewDef() throws Exception {
		XrCouchbaseBucket bucket = dereference(bucketRef);
		XrCouchbaseViewQuery query = dereference(queryRef);

		if (bucket != null && query != null) {
			return fetchViewDef(bucket, query);
		}

		return null;
	}

	private CouchbaseViewDef fetchViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
		return bucket.__xr__getViewDef(query.getDesign(), query.isDevelopment(), query.getView());
	}

	private <T> T dereference(Reference<T> reference) {
		T ref = reference.get();
		reference.clear();
		return ref;
	}

	@Override
	public Object call() throws Exception {
		return loadViewDef();
	}

}
