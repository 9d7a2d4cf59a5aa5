package com.talnolio.xrebel.io.mongodb3;

import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.util.Ref;

/**
 * This class is necessary because otherwise, MongoDBProtocolListener will load collector classes in parent loader.
 * This class is designed to hide any reference to collector classes that are located in deeper classloaders,
 * as long as they are not accessed from this class.
 */
public class MongoDBContextAccessor {

    /**
     * The supplier creates the cursor collector only when the root context does not already have
     * one.
     */
    private static final Ref<Collector<MongoDB3QueryInfo>> SUPPLIER = new Ref<Collector<MongoDB3QueryInfo>>() {
        public Collector<MongoDB3QueryInfo> get() {
            return new MongoDBCursorQueryCollector();
        }
    };
    
    /**
     * Optionally returns the cursor collector.
     */
    public MongoDBCursorQueryCollector getMongoDBCursorQueryCollector() {
        // The result is null when there is no primary context, for example outside a request.
        CollectorContext context = CurrentSinks.getPrimaryContext();
        if (context != null) {
            @SuppressWarnings("unchecked")
            Collector<MongoDB3QueryInfo> c = context.rootContext.getCollector(MongoDB3QueryInfo.class, SUPPLIER);
            return (MongoDBCursorQueryCollector) c;
        } else
            return null;
    }
    
}
