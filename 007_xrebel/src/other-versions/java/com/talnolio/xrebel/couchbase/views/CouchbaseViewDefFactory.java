package com.talnolio.xrebel.couchbase.views;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseBucket;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseViewQuery;

import java.util.concurrent.Future;

@Singleton
public class CouchbaseViewDefFactory {

  private static final Logger log = LoggerFactory.getLogger("Couchbase");
  
  private XRebelExecutorService executorService;

  @Inject
  public CouchbaseViewDefFactory(XRebelExecutorService executorService) {
    this.executorService = executorService;
  }

  /**
   * @return the future couchbase view definition, or null if it could not be submitted
   */
  public Future<CouchbaseViewDef> createViewDef(XrCouchbaseBucket couchbaseBucket, XrCouchbaseViewQuery viewQuery) {
    // View definitions are submitted for execution and then later calculated
    try {
      return submitViewDef(couchbaseBucket, viewQuery);
    }
    catch (Exception ex) {
      // Any exception from getting the executor or submitting the task is logged, not rethrown, so
      // callers must check the result for null.
      log.error("Unable to create lazy view def", ex);
    }
    return null;
  }

  /**
   * The callable runs on an executor thread, so the bucket and query must still be usable after
   * this method returns.
   */
  private Future<CouchbaseViewDef> submitViewDef(XrCouchbaseBucket couchbaseBucket, XrCouchbaseViewQuery viewQuery) {
    // Create view def in another thread
    return executorService.getExecutor().submit(new CouchbaseViewDefCallable(couchbaseBucket, viewQuery));
  }

}
