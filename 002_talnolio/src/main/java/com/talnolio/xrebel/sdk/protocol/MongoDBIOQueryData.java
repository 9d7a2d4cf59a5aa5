/*
 * Query record for a MongoDB operation with the type fixed to mongodb, a single table name, and
 * the round-trip and batch-size counts.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.Collections;
import java.util.List;

public class MongoDBIOQueryData extends DBIOQueryData {

    public final List<String> tableNames;

    public final int roundtrips;

    public final int batchSize;

    private MongoDBIOQueryData() {
        this.tableNames = null;
        this.roundtrips = 0;
        this.batchSize = 0;
    }

    public MongoDBIOQueryData(String id, long timestamp, long ms, String rawQuery, String processedQuery,
                    int[] lineNumbers, String driverName, String dataAccessFramework, int numRowsProcessed, String tableName,
                    int batchSize, int roundtrips, String exceptionId) {
        super(id, QueryType.mongodb, timestamp, ms, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, numRowsProcessed, exceptionId);
        // The single name is wrapped in an immutable one-element list so this type shares the list
        // shape of SqlDBIOQueryData; a null name gives a list holding null.
        this.tableNames = Collections.singletonList(tableName);
        this.roundtrips = roundtrips;
        this.batchSize = batchSize;
    }

}
