/*
 * Builds a CouchbaseIOEvent from a captured Couchbase call. CouchbaseQueryFactory turns the
 * recorded target, method and arguments into formatted and raw statement text using the injected
 * parsers. The row count is pulled from the query's result callable, and view queries get
 * map/reduce details from a future bounded by a configured timeout. Failures in the row count or
 * the view lookup are logged and replaced by fallback values rather than aborting the event.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.couchbase.CouchbaseIOQuery;
import com.talnolio.xrebel.couchbase.CouchbaseQueryFactory;
import com.talnolio.xrebel.couchbase.CouchbaseQueryType;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseViewDef;
import com.talnolio.xrebel.couchbase.views.ViewQueryParams;
import com.talnolio.xrebel.couchbase.views.ViewUrls;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.CouchbaseViewQueryInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.io.CouchbaseIOEvent;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sql.parsing.QueryDescriber;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;

import java.util.concurrent.TimeUnit;

@Singleton
public class CouchbaseIOConverter extends IOQueryConverter {

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");

  private final RebelConfiguration configuration;
  private final TableNamesParserFacade tableNamesParser;
  private final QueryDescriber sqlParser;

  @Inject
  public CouchbaseIOConverter(RebelConfiguration configuration, TableNamesParserFacade tableNamesParser, QueryDescriber sqlParser) {
    super(CouchbaseIOQuery.class);
    this.configuration = configuration;
    this.tableNamesParser = tableNamesParser;
    this.sqlParser = sqlParser;
  }

  public IOEvent createEvent(IOQuery o, RequestContext ctx) {
    CouchbaseIOQuery query = (CouchbaseIOQuery) o;
    CouchbaseIOQuery.CouchbaseCallInfo info = query.callInfo;
    QueryInfo queryInfo = CouchbaseQueryFactory.createQuery(query.queryType, info.target, info.method, info.args,
        tableNamesParser, sqlParser);

    return new CouchbaseIOEvent(
        o.queryId,
        o.type,
        o.timestamp,
        o.duration,
        queryInfo.getFormattedStatement(),
        queryInfo.getStatement(),
        countRowsProcessed(query),
        query.queryType.generalType,
        createViewQueryInfo(query),
        getThrowableId(query.exception, ctx),
        getSamplingInfo(o));
  }

  private CouchbaseViewQueryInfo createViewQueryInfo(CouchbaseIOQuery query) {
    // Only spatial and map-reduce queries get view info; every other type yields null.
    if (query.queryType == CouchbaseQueryType.spatial || query.queryType == CouchbaseQueryType.mapreduce) {
      Pair[] params = ViewQueryParams.toPairs(query.callInfo.args);
      try {
        // Waits at most viewDefTimeoutMillis for the view definition; a timeout or other failure
        // is logged and falls through to the fallback below.
        CouchbaseViewDef viewDef = query.viewDefFuture.get(configuration.viewDefTimeoutMillis, TimeUnit.MILLISECONDS);
        if (viewDef != null) {
          String url = ViewUrls.buildViewUrl(query.queryType, query.callInfo);
          return new CouchbaseViewQueryInfo(false, viewDef.map, viewDef.reduce, params, url);
        }
      } catch (Exception e) {
        logger.error("Unable to retrieve def of the view", e);
      }
      // Fallback when the definition is null or could not be fetched: the flag is true, map and
      // reduce are empty and there is no URL, but the parsed parameters are kept.
      return new CouchbaseViewQueryInfo(true, "", "", params, null);
    } else {
      return null;
    }
  }

  private static int countRowsProcessed(CouchbaseIOQuery query) {
    try {
      // A null callable counts as 0 rows, and so does a callable that throws.
      return query.resultCallable == null ? 0 : query.resultCallable.call();
    } catch (Exception e) {
      logger.error("Unable  to receive numRowsProcessed from iterator", e.toString());
      return 0;
    }
  }

  @Override
  public Object toProtocolObject(final Object originalImplementation, RequestContext ctx) {
    return createEvent((IOQuery) originalImplementation, ctx);
  }

}
