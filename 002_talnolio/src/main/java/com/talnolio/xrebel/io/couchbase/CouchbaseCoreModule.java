/*
 * Registers, at boot time, a CBP for each Couchbase client, search, N1QL, view, RxJava iterator
 * and document class it names, keyed by fully qualified class name. The collectors attach to
 * bucket and cluster calls, to result types and to query types. The last two entries attach
 * XrCouchbaseDocument to document classes.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;
import com.talnolio.xrebel.BucketCollector;
import com.talnolio.xrebel.ClusterCollector;
import com.talnolio.xrebel.DefaultSearchResultCollector;
import com.talnolio.xrebel.N1qlResultCollector;
import com.talnolio.xrebel.RxIteratorCollector;
import com.talnolio.xrebel.SearchQueryCollector;
import com.talnolio.xrebel.SearchResultCollector;
import com.talnolio.xrebel.ViewQueryTypeCollector;
import com.talnolio.xrebel.ViewResultCollector;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.couchbase.XrCouchbaseDocument;
import com.talnolio.xrebel.modules.CoreModule;

// also includes interfaces to patch couchbase response entities
@Singleton
public class CouchbaseCoreModule implements CoreModule {
  /**
   * Every registration goes through the one BoottimeServices passed in, and the module keeps no
   * state of its own.
   */
  @Override
  public void initialize(BoottimeServices bt) {
    bt.addCBP("com.couchbase.client.java.CouchbaseBucket", new BucketCollector());
    bt.addCBP("com.couchbase.client.java.CouchbaseCluster", new ClusterCollector());

    bt.addCBP("com.couchbase.client.java.search.SearchQueryResult", new SearchResultCollector());
    bt.addCBP("com.couchbase.client.java.search.result.impl.DefaultSearchQueryResult", new DefaultSearchResultCollector());
    // SearchQuery exists under two package names, and each gets the same collector type with its
    // own pair of names passed in.
    bt.addCBP("com.couchbase.client.java.search.query.SearchQuery", new SearchQueryCollector("json", "index"));
    bt.addCBP("com.couchbase.client.java.search.SearchQuery", new SearchQueryCollector("export", "indexName"));

    bt.addCBP("com.couchbase.client.java.query.DefaultN1qlQueryResult", new N1qlResultCollector());

    // Regular and spatial view results share one collector type, and each gets a fresh instance.
    bt.addCBP("com.couchbase.client.java.view.DefaultViewResult", new ViewResultCollector());
    bt.addCBP("com.couchbase.client.java.view.DefaultSpatialViewResult", new ViewResultCollector());

    // The RxJava blocking-to-iterator subscriber class and an anonymous inner class of the same
    // operator each get their own RxIteratorCollector.
    bt.addCBP("rx.internal.operators.BlockingOperatorToIterator$SubscriberIterator", new RxIteratorCollector());
    bt.addCBP("rx.internal.operators.BlockingOperatorToIterator$2", new RxIteratorCollector());

    // CouchbaseQueryTypeResolver treats a view query as spatial only when __xr__getViewType
    // returns exactly "Spatial", and as mapreduce otherwise, so these labels must stay in step
    // with that literal.
    bt.addCBP("com.couchbase.client.java.view.ViewQuery", new ViewQueryTypeCollector("MapReduce"));
    bt.addCBP("com.couchbase.client.java.view.SpatialViewQuery", new ViewQueryTypeCollector("Spatial"));

    bt.addCBP("com.couchbase.client.java.document.AbstractDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
    bt.addCBP("com.couchbase.client.java.document.EntityDocument", new InterfaceAddingCBP(XrCouchbaseDocument.class));
  }
}
