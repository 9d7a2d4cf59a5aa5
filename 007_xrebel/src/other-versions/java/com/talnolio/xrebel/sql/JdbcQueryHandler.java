/*
 * Contract for handlers collected into a set by JdbcPlugin. Each receives the query type, the
 * query text, a pending parse result, timing, processing info and an exception.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.Future;

/**
 * A handler for processing one JDBC query.
 */
public interface JdbcQueryHandler {
  boolean accepts(Object entity);
  void handleQuery(IOQueryData.QueryType qt, String query, Future<SqlParsingResult> parsingResult, TimeMeasurement measurement, SqlDBIOQuery.ProcessingInfo processingInfo, Exception sqle);
}
