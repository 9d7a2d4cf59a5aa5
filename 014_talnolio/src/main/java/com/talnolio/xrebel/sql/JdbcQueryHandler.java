package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

/**
 * SQL query handlers that can be registered to process new SQL queries
 * as they are being registered by XRebel
 */
public interface JdbcQueryHandler {
    /**
     * Implementations report whether they handle queries coming from the given driver connection
     * object.
     */
    boolean accepts(Object vendorConnectionObject);

    void handleQuery(
            IOEvent.EventType eventType,
            String sql,
            TimeMeasurement measurement,
            ProcessingInfo processingInfo,
            Exception exception
    );
}
