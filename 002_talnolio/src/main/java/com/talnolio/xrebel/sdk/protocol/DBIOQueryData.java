/*
 * Adds a processed-row count to a query record; the shorter constructor delegates with a null
 * exception id, and the longer one forwards to IOQueryData.
 */
package com.talnolio.xrebel.sdk.protocol;

public class DBIOQueryData extends IOQueryData {

    public final int numRowsProcessed;

    protected DBIOQueryData() {
        this.numRowsProcessed = 0;
    }

    public DBIOQueryData(String id, IOQueryData.QueryType type, long timestamp, long ms, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, int numRowsProcessed) {
        this(id, type, timestamp, ms, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, numRowsProcessed, null);
    }

    public DBIOQueryData(String id, IOQueryData.QueryType type, long timestamp, long ms, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, int numRowsProcessed, String exceptionId) {
        // IOQueryData takes lineNumbers last, after exceptionId, so the arguments are reordered
        // here rather than passed in this constructor's order.
        super(id, type, timestamp, ms, rawQuery, processedQuery, driverName, dataAccessFramework, exceptionId, lineNumbers);
        this.numRowsProcessed = numRowsProcessed;
    }

}
