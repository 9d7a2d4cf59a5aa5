/*
 * At boot, registers a class processor for each fully qualified class name from the Couchbase Java
 * SDK and RxJava. The processors take part in tracking buckets, clusters, N1QL, view and search
 * queries and results, blocking iterators and documents. The class is a singleton, so the
 * registration runs on one shared instance.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.BlockingIteratorCBP;
import com.talnolio.xrebel.CouchbaseBucketCBP;
import com.talnolio.xrebel.CouchbaseClusterCBP;
import com.talnolio.xrebel.DefaultSearchQueryResultCBP;
import com.talnolio.xrebel.N1qlQueryResultCBP;
import com.talnolio.xrebel.SearchQueryCBP;
import com.talnolio.xrebel.SearchQueryResultCBP;
import com.talnolio.xrebel.ViewQueryCBP;
import com.talnolio.xrebel.ViewResultCBP;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.couchbase.sdk.XrCouchbaseDocument;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class CouchbaseServicesModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBP("com.couchbase.client.java.CouchbaseBucket", new CouchbaseBucketCBP());
    services.addCBP("com.couchbase.client.java.CouchbaseCluster", new CouchbaseClusterCBP());
    services.addCBP("com.couchbase.client.java.search.SearchQueryResult", new SearchQueryResultCBP());
    services.addCBP("com.couchbase.client.java.search.result.impl.DefaultSearchQueryResult", new DefaultSearchQueryResultCBP());
    // The same processor class is used for two search query class names, each given its own pair
    // of member names.
    services.addCBP("com.couchbase.client.java.search.query.SearchQuery", new SearchQueryCBP("json", "index"));
    services.addCBP("com.couchbase.client.java.search.SearchQuery", new SearchQueryCBP("export", "indexName"));

    services.addCBP("com.couchbase.client.java.query.DefaultN1qlQueryResult", new N1qlQueryResultCBP());

    // Plain and spatial view results share one ViewResultCBP kind.
    services.addCBP("com.couchbase.client.java.view.DefaultViewResult", new ViewResultCBP());
    services.addCBP("com.couchbase.client.java.view.DefaultSpatialViewResult", new ViewResultCBP());
    // Both RxJava blocking iterator classes get a BlockingIteratorCBP.
    services.addCBP("rx.internal.operators.BlockingOperatorToIterator$SubscriberIterator", new BlockingIteratorCBP());
    services.addCBP("rx.internal.operators.BlockingOperatorToIterator$2", new BlockingIteratorCBP());
    // Spatial here is the same string that CouchbaseQueryTypes.viewQueryType compares against to
    // choose the spatial type.
    services.addCBP("com.couchbase.client.java.view.ViewQuery", new ViewQueryCBP("MapReduce"));
    services.addCBP("com.couchbase.client.java.view.SpatialViewQuery", new ViewQueryCBP("Spatial"));

    // Both document base classes are given XrCouchbaseDocument through the interface-adding
    // processor.
    services.addCBP("com.couchbase.client.java.document.AbstractDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
    services.addCBP("com.couchbase.client.java.document.EntityDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
  }

}
