/*
 * Extends the SQL-style query record with a subtype string and optional view-query details. Every
 * other field passes straight through to SqlDBIOQueryData, and when JSON is read the "couchbase"
 * type name selects this class.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.List;

public class CouchbaseIOQueryData extends SqlDBIOQueryData {

    public final String subType;

    @Nullable
    public final CouchbaseViewQueryInfo viewQueryInfo;

    protected CouchbaseIOQueryData() {
        subType = null;
        viewQueryInfo = null;
    }

    public CouchbaseIOQueryData(
        String id,
        IOQueryData.QueryType type,
        long timestamp,
        long ms,
        String rawQuery,
        String processedQuery,
        int[] lineNumbers,
        String driverName,
        String dataAccessFramework,
        int numRowsProcessed,
        List<String> tableNames,
        String subType,
        CouchbaseViewQueryInfo viewQueryInfo,
        String exceptionId
    ) {
        // Unlike the Mongo, HTTP and JMS records, the query type is whatever the caller passes,
        // not fixed here.
        super(id, type, timestamp, ms, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, numRowsProcessed, tableNames, exceptionId);
        this.viewQueryInfo = viewQueryInfo;
        this.subType = subType;
    }

}
