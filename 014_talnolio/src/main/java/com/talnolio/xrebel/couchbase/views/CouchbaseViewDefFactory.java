/*
 * Looks up a Couchbase view definition asynchronously: createViewDef submits a ViewDefCallable for
 * the bucket and query to the executor named default and hands back its Future.
 */
package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

import java.util.concurrent.Future;

@Singleton
public class CouchbaseViewDefFactory {

    private static final Logger logger = LoggerFactory.getLogger("Couchbase");

    private XRebelExecutorService executor;

    @Inject
    public CouchbaseViewDefFactory(@Named("default") XRebelExecutorService executor) {
        this.executor = executor;

    }

    /**
     * Returns null instead of a Future when submission throws, for instance if the executor
     * rejects the task, so callers must check for null before waiting on it.
     */
    public Future<CouchbaseViewDef> createViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
        try {
            return submitViewDef(bucket, query);
        } catch (Exception e) {
            logger.error("Unable to create lazy view def", e);
            return null;
        }
    }

    private Future<CouchbaseViewDef> submitViewDef(XrCouchbaseBucket bucket, XrCouchbaseViewQuery query) {
        // The callable holds only weak references, so a queued task does not keep the bucket or
        // query alive.
        return this.executor.getExecutor().submit(new ViewDefCallable(bucket, query));
    }
}
