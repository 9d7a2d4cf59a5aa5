/*
 * Fetches a view definition on a worker thread from a bucket and query held only weakly: call
 * dereferences both, clearing each reference, and asks the bucket for the view def by design name,
 * development flag and view name.
 */
package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

class ViewDefCallable implements Callable<CouchbaseViewDef> {

    private final WeakReference<XrCouchbaseBucket> bucketRef;
    private final WeakReference<XrCouchbaseViewQuery> queryRef;

    ViewDefCallable(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
        this.bucketRef = new WeakReference<XrCouchbaseBucket>(bucket);
        this.queryRef = new WeakReference<XrCouchbaseViewQuery>(query);
    }

    @Override
    public CouchbaseViewDef call() throws Exception {
        XrCouchbaseBucket bucket = dereference(bucketRef);
        XrCouchbaseViewQuery query = dereference(queryRef);
        // If either object was garbage collected before the task ran, the Future yields null
        // rather than failing.
        if (bucket != null && query != null) {
            return lookupViewDef(bucket, query);
        }
        return null;
    }

    private CouchbaseViewDef lookupViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
        return bucket.__xr__getViewDef(query.getDesign(), query.isDevelopment(), query.getView());
    }

    /**
     * Clearing right after reading means a second call sees null for both and returns null.
     */
    private <T> T dereference(Reference<T> ref) {
        T object = ref.get();
        ref.clear();
        return object;
    }
}
