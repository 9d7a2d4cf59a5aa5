/*
 * Registers, at boot, class processors for Couchbase client classes and two RxJava iterator
 * classes, keyed by fully qualified class name. Each class is paired with the adapter that
 * instruments it: bucket and cluster instrumentation, result adapters for search, N1QL and view
 * results, query adapters for search and view queries, and an interface-adding processor for
 * document classes.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.CouchbaseBucketProvider;
import com.talnolio.xrebel.CouchbaseClusterInstrumentation;
import com.talnolio.xrebel.CouchbaseResultTrackingAdapter;
import com.talnolio.xrebel.HitsResultAdapter;
import com.talnolio.xrebel.ResultTrackingAdapter;
import com.talnolio.xrebel.RowsResultWithErrorsAdapter;
import com.talnolio.xrebel.SearchQueryAdapter;
import com.talnolio.xrebel.TotalHitsResultAdapter;
import com.talnolio.xrebel.ViewQueryAdapter;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseDocument;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class CouchbaseModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP("com.couchbase.client.java.CouchbaseBucket", new CouchbaseBucketProvider());
    boottimeServices.addCBP("com.couchbase.client.java.CouchbaseCluster", new CouchbaseClusterInstrumentation());
    boottimeServices.addCBP("com.couchbase.client.java.search.SearchQueryResult", new TotalHitsResultAdapter());
    boottimeServices.addCBP("com.couchbase.client.java.search.result.impl.DefaultSearchQueryResult", new HitsResultAdapter());
    // Search queries are covered under both package names the client uses; the two
    // SearchQueryAdapter instances differ only in the pair of names they are given.
    boottimeServices.addCBP("com.couchbase.client.java.search.query.SearchQuery", new SearchQueryAdapter("json", "index"));
    boottimeServices.addCBP("com.couchbase.client.java.search.SearchQuery", new SearchQueryAdapter("export", "indexName"));
    boottimeServices.addCBP("com.couchbase.client.java.query.DefaultN1qlQueryResult", new RowsResultWithErrorsAdapter());
    boottimeServices.addCBP("com.couchbase.client.java.view.DefaultViewResult", new CouchbaseResultTrackingAdapter());
    boottimeServices.addCBP("com.couchbase.client.java.view.DefaultSpatialViewResult", new CouchbaseResultTrackingAdapter());
    // The RxJava blocking-iterator classes are registered too, so results read through such an
    // iterator also get result tracking.
    boottimeServices.addCBP("rx.internal.operators.BlockingOperatorToIterator$SubscriberIterator", new ResultTrackingAdapter());
    boottimeServices.addCBP("rx.internal.operators.BlockingOperatorToIterator$2", new ResultTrackingAdapter());
    // CouchbaseQueryTypes.viewQueryTypeOf treats a view type of exactly "Spatial" as spatial and
    // anything else as map-reduce, so this tag and that check must stay in step.
    boottimeServices.addCBP("com.couchbase.client.java.view.ViewQuery", new ViewQueryAdapter("MapReduce"));
    boottimeServices.addCBP("com.couchbase.client.java.view.SpatialViewQuery", new ViewQueryAdapter("Spatial"));
    // Both document classes get the XrCouchbaseDocument interface added, so agent code can handle
    // a document through that interface rather than through the client classes.
    boottimeServices.addCBP("com.couchbase.client.java.document.AbstractDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
    boottimeServices.addCBP("com.couchbase.client.java.document.EntityDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
  }

}
