/*
 * Records a MongoDB operation as an IO event of fixed type mongodb, with query text, collection
 * name, batch size and round-trip count.
 */
package com.talnolio.xrebel.sdk.protocol.io;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MongoDBIOEvent extends IOEvent {

    public final String query;
    public final List<String> tableNames;
    public final int roundtrips;
    public final int batchSize;

    // for Jackson
    private MongoDBIOEvent() {
        super();
        this.tableNames = null;
        this.roundtrips = 0;
        this.batchSize = 0;
        this.query = null;
    }

    /**
     * Here batchSize comes before roundtrips, the reverse of the field order, so callers must keep
     * this argument order.
     */
    public MongoDBIOEvent(UUID id,
                          long timestamp,
                          long duration,
                          String title,
                          String query,
                          int resultSize,
                          String tableName,
                          int batchSize,
                          int roundtrips,
                          UUID exceptionId,
                          IOEventSamplingInfo samplingInfo) {
        super(id, EventType.mongodb, title, timestamp, duration, resultSize, exceptionId, IOEvent.generateHash(title), samplingInfo);
        this.query = query;
        // The single name becomes an immutable one-element list, so a null name gives a list
        // holding null, not an empty list.
        this.tableNames = Collections.singletonList(tableName);
        this.roundtrips = roundtrips;
        this.batchSize = batchSize;
    }

}
