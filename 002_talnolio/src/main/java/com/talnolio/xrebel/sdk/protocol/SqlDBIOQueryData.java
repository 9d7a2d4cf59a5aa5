/*
 * Adds a list of table names to a database query record. The caller supplies the query type, and
 * the JSON names sql, cassandra, neo4j and hbase all map here.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public class SqlDBIOQueryData extends DBIOQueryData {

    public final List<String> tableNames;

    protected SqlDBIOQueryData() {
        this.tableNames = null;
    }

    public SqlDBIOQueryData(String id, QueryType type, long timestamp, long ms, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, int numRowsProcessed, List<String> tableNames, String exceptionId) {
        super(id, type, timestamp, ms, rawQuery, processedQuery, lineNumbers, driverName, dataAccessFramework, numRowsProcessed, exceptionId);
        this.tableNames = tableNames;
    }

}
