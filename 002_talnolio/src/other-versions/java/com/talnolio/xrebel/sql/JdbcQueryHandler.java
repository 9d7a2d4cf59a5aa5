package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.Future;

/**
 * Implementations are collected into a set binding, so several handlers may coexist; each decides
 * per connection whether it can report that connection's queries.
 */
public interface JdbcQueryHandler {

    /**
     * @param rebelContext connection
     * @return true if this handler can report queries for this connection.
     */
    boolean accepts(Object rebelContext);

    /**
     *
     * @param sql         the SQL query this prepare was created for
     */
    void reportQuery(IOQueryData.QueryType queryType, String sql, Future<SqlParsingResult> parsingResult, TimeMeasurement timeMeasurement, SqlDBIOQuery.ProcessingInfo processingInfo, Exception exception);

}
