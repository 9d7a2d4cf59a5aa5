/*
 * Registers class processors, keyed by fully qualified class name, for Couchbase Java client and
 * RxJava classes with the boot-time services. Each registration gets its own processor instance.
 * Some processor types are reused with different constructor arguments to fit each target class.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseDocument;
import com.talnolio.xrebel.CouchbaseBucketCBP;
import com.talnolio.xrebel.CouchbaseClusterCBP;
import com.talnolio.xrebel.CouchbaseAsyncResultCBP;
import com.talnolio.xrebel.CouchbaseQueryResultCBP;
import com.talnolio.xrebel.CouchbaseSearchQueryCBP;
import com.talnolio.xrebel.CouchbaseSearchResultCBP;
import com.talnolio.xrebel.CouchbaseTrackableCBP;
import com.talnolio.xrebel.CouchbaseViewQueryCBP;
import com.talnolio.xrebel.CouchbaseResultTrackerCBP;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class CouchbaseModule implements CoreModule {

  /**
   * The two SearchQuery names pass different string pairs (json/index versus export/indexName) to
   * the same processor type, and the view queries pass MapReduce or Spatial, so one processor
   * class serves several targets through per-target strings.
   */
  @Override
  public void initialize(BoottimeServices services) {
    // Targets are plain strings, so the compiler cannot check that these class names exist.
    services.addClassProcessor("com.couchbase.client.java.CouchbaseBucket", new CouchbaseBucketCBP());

    services.addClassProcessor("com.couchbase.client.java.CouchbaseCluster", new CouchbaseClusterCBP());

    // instrument the search result
    services.addClassProcessor("com.couchbase.client.java.search.SearchQueryResult",
        new CouchbaseSearchResultCBP());

    // instrument the default search result implementation
    services.addClassProcessor("com.couchbase.client.java.search.result.impl.DefaultSearchQueryResult",
        new CouchbaseQueryResultCBP());

    // instrument the search query
    services.addClassProcessor("com.couchbase.client.java.search.query.SearchQuery",
        new CouchbaseSearchQueryCBP("json", "index"));

    // instrument the search query in its other package
    services.addClassProcessor("com.couchbase.client.java.search.SearchQuery",
        new CouchbaseSearchQueryCBP("export", "indexName"));

    // instrument the N1QL query result
    services.addClassProcessor("com.couchbase.client.java.query.DefaultN1qlQueryResult",
        new CouchbaseAsyncResultCBP());

    // instrument the couchbase view result
    services.addClassProcessor("com.couchbase.client.java.view.DefaultViewResult",
        new CouchbaseResultTrackerCBP());

    // instrument the couchbase spatial view result
    services.addClassProcessor("com.couchbase.client.java.view.DefaultSpatialViewResult",
        new CouchbaseResultTrackerCBP());

    // instrument the blocking iterators used for views and searches
    services
        .addClassProcessor(
            "rx.internal.operators.BlockingOperatorToIterator$SubscriberIterator",
            new CouchbaseTrackableCBP());

    // $2 is the binary name of an anonymous class nested in BlockingOperatorToIterator, so it is
    // registered separately from SubscriberIterator, with its own processor instance.
    services.addClassProcessor("rx.internal.operators.BlockingOperatorToIterator$2", new CouchbaseTrackableCBP());

    // instrument the couchbase view query
    services.addClassProcessor("com.couchbase.client.java.view.ViewQuery", new CouchbaseViewQueryCBP("MapReduce"));

    // instrument the couchbase spatial query
    services.addClassProcessor("com.couchbase.client.java.view.SpatialViewQuery",
        new CouchbaseViewQueryCBP("Spatial"));

    // XrCouchbaseDocument is passed for both AbstractDocument and EntityDocument, each through a
    // separate InterfaceAddingCBP instance.
    services.addClassProcessor("com.couchbase.client.java.document.AbstractDocument",
        new InterfaceAddingCBP(XrCouchbaseDocument.class));

    services.addClassProcessor("com.couchbase.client.java.document.EntityDocument",
        new InterfaceAddingCBP(XrCouchbaseDocument.class));
  }
}
