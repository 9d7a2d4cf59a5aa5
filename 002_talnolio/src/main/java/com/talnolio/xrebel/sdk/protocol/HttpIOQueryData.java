/*
 * Query record for an outgoing HTTP call, holding the request and response details and,
 * optionally, the full RequestDataWire of the request it triggered. Captures can therefore nest,
 * since that RequestDataWire's queries may again contain HttpIOQueryData.
 */
package com.talnolio.xrebel.sdk.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

public class HttpIOQueryData extends IOQueryData {

    public final HttpQueryInfo httpQueryInfo;

    @Nullable
    public final RequestDataWire subRequest;

    protected HttpIOQueryData() {
        httpQueryInfo = null;
        subRequest = null;
    }

    public HttpIOQueryData(String id, long timestamp, long ms, String rawQuery,
            int[] lineNumbers, String driverName,
            String dataAccessFramework, HttpQueryInfo httpQueryInfo, RequestDataWire subRequest, String exceptionId) {
        // The shorter constructor fixes the query type to http.
        this(id, QueryType.http, timestamp, ms, rawQuery, lineNumbers, driverName, dataAccessFramework, httpQueryInfo, subRequest, exceptionId);
    }

    public HttpIOQueryData(String id, QueryType queryType, long timestamp, long ms, String rawQuery,
            int[] lineNumbers, String driverName,
            String dataAccessFramework, HttpQueryInfo httpQueryInfo, RequestDataWire subRequest, String exceptionId) {
        // processedQuery is always null for this record; only the raw query is kept.
        super(id, queryType, timestamp, ms, rawQuery, null, driverName, dataAccessFramework, exceptionId, lineNumbers);
        this.httpQueryInfo = httpQueryInfo;
        this.subRequest = subRequest;
    }

}
