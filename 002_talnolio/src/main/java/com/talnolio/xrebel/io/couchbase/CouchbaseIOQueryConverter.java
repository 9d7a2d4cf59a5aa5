/*
 * Turns a CouchbaseIOQuery into CouchbaseIOQueryData for the protocol. The query text, parameters
 * and source come from CouchbaseQueryDataFactory, and the row count comes from the query's
 * rowCounter. For view queries only, the map and reduce definitions come from its viewDefFuture,
 * which is waited on for at most the configured Couchbase thread timeout. Failures in counting or
 * in the view lookup are logged and replaced with defaults, so the record is still produced.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.IoQueryDetails;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.couchbase.views.ViewNameResolver;
import com.talnolio.xrebel.io.couchbase.views.ViewPairsExtractor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseViewDef;
import com.talnolio.xrebel.sdk.protocol.CouchbaseIOQueryData;
import com.talnolio.xrebel.sdk.protocol.CouchbaseViewQueryInfo;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

import java.util.concurrent.TimeUnit;

@Singleton
public class CouchbaseIOQueryConverter extends AbstractIOQueryConverter {
  private static final Logger log = LoggerFactory.getLogger("Couchbase");

  @Inject
  public CouchbaseIOQueryConverter(RebelConfiguration configuration, SqlParsingService sqlParser) {
    super(CouchbaseIOQuery.class);

    this.configuration = configuration;
    this.sqlParser = sqlParser;
  }

  /**
   * The cast holds because the constructor registers this converter for CouchbaseIOQuery.class.
   * The enum's generalType, not its constant name, is what gets sent.
   */
  @Override
  public IOQueryData createProtocolObject(IOQuery io, String threadId, CollectorContext context) {
    CouchbaseIOQuery couchbaseIOQuery = (CouchbaseIOQuery) io;

    CouchbaseIOQuery.CouchbaseCallInfo callInfo = couchbaseIOQuery.callInfo;
    IoQueryDetails queryDetails = CouchbaseQueryDataFactory
        .createQueryData(couchbaseIOQuery.queryType, callInfo.target, callInfo.operation, callInfo.args, sqlParser);

    return new CouchbaseIOQueryData(
        io.queryId.toString(),
        io.type,
        io.timestamp,
        io.duration,
        queryDetails.getQuery(),
        queryDetails.getParameters(),
        getLineNumbers(io, context),
        io.driverName,
        threadId,
        countProcessedRows(couchbaseIOQuery),
        queryDetails.getSource(),
        couchbaseIOQuery.queryType.generalType,
        buildViewQueryInfo(couchbaseIOQuery),
        findExceptionIdString(couchbaseIOQuery.exception, context)
    );
  }

  private CouchbaseViewQueryInfo buildViewQueryInfo(CouchbaseIOQuery couchbaseIOQuery) {
    // Non-view queries carry no view info at all, so the field is null rather than the fallback
    // object.
    if (couchbaseIOQuery.queryType != CouchbaseQueryType.spatial && couchbaseIOQuery.queryType != CouchbaseQueryType.mapreduce)
      return null;

    // Extracted before the lookup so that both the found result and the fallback carry the passed
    // parameters.
    Pair[] passedParameter = ViewPairsExtractor.extract(couchbaseIOQuery.callInfo.args);

    try {
      // A timeout, an interruption, a failed computation or a null future all throw here and end
      // in the logged fallback below.
      CouchbaseViewDef viewDef = couchbaseIOQuery.viewDefFuture.get(
              configuration.couchbaseThreadTimeoutMillis,
              TimeUnit.MILLISECONDS
      );

      // A null definition skips the catch and logs nothing, but it still gets the fallback.
      if (viewDef != null) {
        String viewName = ViewNameResolver.resolve(couchbaseIOQuery.queryType, couchbaseIOQuery.callInfo);

        return new CouchbaseViewQueryInfo(false, viewDef.map, viewDef.reduce, passedParameter, viewName);
      }
    } catch (Exception e) {
      log.error("Unable to retrieve def of the view", e);
    }

    // Fallback form with true as the first argument, empty map and reduce, and a null view name,
    // unlike the false, filled form above.
    return new CouchbaseViewQueryInfo(true, "", "", passedParameter, null);
  }

  /**
   * A null counter yields 0, and a counter that throws is logged and also yields 0, so one bad
   * result never stops the conversion.
   */
  private static int countProcessedRows(CouchbaseIOQuery couchbaseIOQuery) {
    try {
        return (couchbaseIOQuery.rowCounter == null ? 0 : couchbaseIOQuery.rowCounter.call());
    } catch (Exception e) {
        log.error("Unable  to receive numRowsProcessed from iterator", e.toString());
        return 0;
    }
  }

  private final RebelConfiguration configuration;
  private final SqlParsingService sqlParser;
}
