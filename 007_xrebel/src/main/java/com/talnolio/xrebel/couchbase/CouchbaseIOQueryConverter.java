/*
 * Turns a recorded Couchbase query into the protocol object that is sent onward.
 * createProtocolObject casts the generic query to CouchbaseIOQuery and asks
 * CouchbaseQueryInfoFactory for an operation built from the call info. It then copies the timing,
 * identity and operation text into a CouchbaseIOQueryData. Two helpers fill the fields whose
 * lookup can fail: viewQueryInfo waits a bounded time for a view definition, and countRows runs
 * the query's row-count callable. Both log a failure and return a fallback value instead of
 * throwing, so a query whose lookups fail still produces a record.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.CouchbaseOperation;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewNames;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewPairs;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.CouchbaseIOQueryData;
import com.talnolio.xrebel.sdk.protocol.CouchbaseViewQueryInfo;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

import java.util.concurrent.TimeUnit;

@Singleton
public class CouchbaseIOQueryConverter extends AbstractIOQueryConverter {

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");
  
  private final RebelConfiguration configuration;
  
  private final SqlParsingService sqlParser;
  
  @Inject
  public CouchbaseIOQueryConverter(RebelConfiguration configuration, SqlParsingService sqlParser) {
    // Passes CouchbaseIOQuery.class to the base converter; the unchecked cast in
    // createProtocolObject assumes only queries of that class reach this method.
    super(CouchbaseIOQuery.class);
    this.configuration = configuration;
    this.sqlParser = sqlParser;
  }

  @Override
  public IOQueryData createProtocolObject(IOQuery query, String serverName, CollectorContext collectorContext) {
    CouchbaseIOQuery couchbaseQuery = (CouchbaseIOQuery) query;
    CouchbaseIOQuery.CouchbaseCallInfo callInfo = couchbaseQuery.callInfo;
    CouchbaseOperation operation = CouchbaseQueryInfoFactory.operationFor(couchbaseQuery.queryType, callInfo.target, callInfo.operation, callInfo.arguments, sqlParser);
    return new CouchbaseIOQueryData(
      query.queryId.toString(),
      query.type,
      query.timestamp,
      query.duration,
      operation.describe(),
      operation.getDetail(),
      getLineNumbers(query, collectorContext),
      query.driverName,
      serverName,
      countRows(couchbaseQuery),
      operation.getItems(),
      couchbaseQuery.queryType.generalType,
      viewQueryInfo(couchbaseQuery),
      findExceptionIdString(couchbaseQuery.exception, collectorContext)
    );
  }
  
  private CouchbaseViewQueryInfo viewQueryInfo(CouchbaseIOQuery query) {
    // Only spatial and map-reduce queries are view queries; every other type puts null into the
    // view-info slot of the protocol object.
    if (query.queryType != CouchbaseQueryType.spatial && query.queryType != CouchbaseQueryType.mapreduce) return null;
    Pair[] pairs = CouchbaseViewPairs.pairsOf(query.callInfo.arguments);
    try {
      // Blocks for at most viewDefinitionTimeoutMillis, and a timeout, interruption or failed
      // lookup lands in the catch below. A null viewDefFuture, as left by the shorter
      // CouchbaseIOQuery constructor, also ends there as a NullPointerException.
      CouchbaseViewDef def = query.viewDefFuture.get(configuration.viewDefinitionTimeoutMillis, TimeUnit.MILLISECONDS);
      if (def != null) {
        String viewName = CouchbaseViewNames.nameOf(query.queryType, query.callInfo);
        return new CouchbaseViewQueryInfo(false, def.map, def.reduce, pairs, viewName);
      }
    } catch (Exception e) {
      logger.error("Unable to retrieve def of the view", e);
    }
    // Fallback when the definition is null or could not be fetched: the first flag is true, map
    // and reduce are empty and the view name is null, but the argument pairs are still reported.
    return new CouchbaseViewQueryInfo(true, "", "", pairs, null);
  }
  
  private static int countRows(CouchbaseIOQuery query) {
    int rowCount = 0;
    try {
      // A null source, which rowCountCallable returns for results that are not XrCouchbaseResult,
      // leaves the count at 0, and so does a failing call.
      if (query.rowCountSource != null) rowCount = query.rowCountSource.call(); 
    } catch (Exception e) {
      logger.error("Unable  to receive numRowsProcessed from iterator", e.toString());
    }
    return rowCount;
  }
  
}
