/*
 * Turns a collected SqlDBIOQuery into a SqlDBIOQueryData, waiting on the query's parse result for
 * the processed SQL and table names and taking the row count from its processing info. Parse
 * failures and interruption while waiting are rethrown as XRebelFatalException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.SqlDBIOQueryData;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;

import java.util.concurrent.ExecutionException;

@Singleton
public class SqlIOQueryConverter extends AbstractIOQueryConverter {
  private static final Logger logger = LoggerFactory.getLogger("SQLQuery");

  public SqlIOQueryConverter() {
    super(SqlDBIOQuery.class);
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery ioQuery, String stackNodeId, CollectorContext context) {
    SqlDBIOQuery sqlQuery = (SqlDBIOQuery) ioQuery;
    logger.trace("Processing query: {}", sqlQuery.rawQuery);
    try {
      // get blocks until parsing has finished, so a slow parse delays this conversion.
      SqlParsingResult parsingResult = sqlQuery.parsedQueryResult.get();
      logger.trace("Parsing result: {}", parsingResult);
      // An exception recorded on the query itself wins; the processing exception is used only when
      // there is none, and either may end up null.
      Exception exception = sqlQuery.exception != null ? sqlQuery.exception : sqlQuery.processingInfo.getProcessingException();
      return new SqlDBIOQueryData(
          sqlQuery.queryId.toString(),
          sqlQuery.type,
          sqlQuery.timestamp,
          sqlQuery.duration,
          sqlQuery.rawQuery,
          parsingResult.getProcessedSql(),
          getLineNumbers(ioQuery, context),
          sqlQuery.driverName, stackNodeId,
          sqlQuery.processingInfo.getNumRowsProcessed(),
          parsingResult.getTableNames(),
          findExceptionIdString(exception, context)
      );
    } catch (ExecutionException e) {
      // Failures from the parse task and interruption of the wait are both wrapped in the same
      // unchecked exception, so callers see one exception type.
      throw new XRebelFatalException(e);
    } catch (InterruptedException e) {
      throw new XRebelFatalException(e);
    }
  }
}
