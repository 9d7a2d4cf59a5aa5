/*
 * Converts a SqlDBIOQuery into SqlDBIOQueryData for the protocol. The processed SQL and table
 * names come from the query's parsing result, and the processed row count comes from its
 * processing info. Reading the parsing result waits on its future, so the call blocks until
 * parsing has finished. A failed or interrupted wait is rethrown as XRebelFatalException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.SqlDBIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.ExecutionException;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class SqlDBIOQueryConverter extends AbstractIOQueryConverter {
  private static final Logger logger = LoggerFactory.getLogger("SQLQuery");

  public SqlDBIOQueryConverter() {
    super(SqlDBIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String additionalStackTrace, CollectorContext context) {
    SqlDBIOQuery initQuery = (SqlDBIOQuery) ioQuery;
    logger.trace("Processing query: {}", initQuery.rawQuery);

    try {
      // Blocks until parsedQueryResult is complete; an exception thrown during parsing surfaces
      // here as ExecutionException.
      SqlParsingResult parsedQuery = initQuery.parsedQueryResult.get();
      logger.trace("Parsing result: {}", parsedQuery);

      // Falls back to the processing exception when the query itself has none.
      Exception ee = initQuery.exception == null ? initQuery.processingInfo.getProcessingException() : initQuery.exception;

      // additionalStackTrace is passed through unchanged, and the exception id is looked up for ee
      // rather than for the query's own exception field.
      return new SqlDBIOQueryData(initQuery.queryId.toString(), initQuery.type,
        initQuery.timestamp, initQuery.duration, initQuery.rawQuery, parsedQuery.getProcessedSql(), getLineNumbers(ioQuery, context), initQuery.driverName,
        additionalStackTrace, initQuery.processingInfo.getNumRowsProcessed(), parsedQuery.getTableNames(),
        AbstractIOQueryConverter.findExceptionIdString(ee, context)
      );
    } catch (ExecutionException e) {
      throw new XRebelFatalException(e);
    } catch (InterruptedException e) {
      throw new XRebelFatalException(e);
    }
  }
}
