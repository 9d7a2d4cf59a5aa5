/*
 * Gives the cursor-query collector for the current request, so cursor ids can be matched within
 * one request.
 */
package com.talnolio.xrebel.mongodb3.dependent;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.LazyInitializeCollector;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.concurrent.Callable;

public class MongoDBContextAccessor {

  private static final Callable<Collector<MongoDB3QueryInfo>> SUPPLIER = new Callable<Collector<MongoDB3QueryInfo>>() {
    @Override
    public Collector<MongoDB3QueryInfo> call() throws Exception {
      return new MongoDBCursorQueryCollector();
    }
  };

  /**
   * Returns null without a primary context; otherwise the root context supplies the collector,
   * created lazily through SUPPLIER.
   */
  public MongoDBCursorQueryCollector getMongoDBCursorQueryCollector() {
    RequestContext context = CurrentSinks.getPrimaryContext();
    return context != null?(MongoDBCursorQueryCollector)context.rootContext.getCollector(MongoDB3QueryInfo.class, new LazyInitializeCollector(SUPPLIER)):null;
  }
}
