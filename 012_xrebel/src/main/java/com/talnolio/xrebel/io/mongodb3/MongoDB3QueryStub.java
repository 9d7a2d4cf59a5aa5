/*
 * Records a MongoDB query as an IOQuery right away, using preview text, and converts it to
 * MongoDBIOQueryData only when it is serialized. By then the shared MongoDB3QueryInfo may have
 * gained more protocols, rows, roundtrips and duration, so the final values are read from it at
 * conversion time.
 */
package com.talnolio.xrebel.io.mongodb3;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.MongoDBIOQueryData;
import com.talnolio.xrebel.sdk.protocol.StackTraceElem;
import com.talnolio.xrebel.sdk.stacktrace.StackTraceBuilder;
import com.talnolio.xrebel.sdk.toprotocol.IOQueryConverter;

/**
 * Stub for MongoDB query. To be replaced with {@link MongoDBIOQueryData}
 * at serialization time.
 *
 */
public class MongoDB3QueryStub extends IOQuery implements IOQueryConverter {

    private final MongoDB3QueryInfo qi;

    protected MongoDB3QueryStub(MongoDB3QueryInfo qi, long timestamp, long duration, StackTraceBuilder stackTrace) {
        // The query text captured now is the preview with " ..." appended, and "[stub]" fills the
        // other text slot until conversion.
        super(IOQueryData.QueryType.mongodb, timestamp, duration, qi.previewQuery(), "[stub]", stackTrace, "com.mongodb");
        this.qi = qi;
    }

    public IOQueryData createProtocolObject(IOQuery ioQuery, StackTraceElem[] stackTrace, String dataAccessFramework, CollectorContext collectorContext) {
        // update possibly asynchronous builder
        String fullQuery = qi.finalizeQuery();
        // The reported duration is this stub's own duration plus whatever was added to the query
        // info later. A null batch size is reported as 0.
        return new MongoDBIOQueryData(queryId.toString(), qi.created, duration + qi.duration, qi.shortQuery(), fullQuery, stackTrace, driverName, dataAccessFramework, qi.numRows, qi.collection, qi.batchSize != null ? qi.batchSize : 0, qi.roundtrips);
    }

}
