/*
 * Turns a recorded SQL or Cassandra query into a QueryIOEvent. The query's own exception is used
 * first, with the one from processing info as the fallback. Cassandra queries show their raw body.
 * Other queries show the supplied title, or else a summary that QueryDescriber builds from the
 * body and table names. The hash always comes from the raw body.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.io.QueryIOEvent;
import com.talnolio.xrebel.sql.parsing.QueryDescriber;

@Singleton
public class SqlDBIOEventConverter extends IOQueryConverter {
  private static final Logger log = LoggerFactory.getLogger("SQLQuery");

  /**
   * Built once per converter and reused for every SQL query that lacks a title.
   */
  private final QueryDescriber sqlParser;

  public SqlDBIOEventConverter() {
    super(SqlDBIOQuery.class);
    sqlParser = new QueryDescriber();
  }

  public IOEvent convert(IOQuery event, RequestContext ctx) {
    SqlDBIOQuery query = (SqlDBIOQuery) event;
    log.trace("Processing query: {}", query.title);
    try {
      Exception ex = query.exception;
      if (query.exception == null) {
        ex = query.processingInfo.getException();
      }
      return new QueryIOEvent(
                              query.queryId,
                              query.type,
                              query.timestamp,
                              query.duration,
                              queryText(query),
                              query.body,
                              query.processingInfo.getNumRows(),
                              query.params,
                              getThrowableId(ex, ctx),
                              query.driverName,
                              IOEvent.generateHash(query.body),
                              getSamplingInfo(event));

    } catch (Exception e) {
      // Any exception while building the event, including one from the describer, is rethrown as
      // fatal rather than producing a partial event.
      throw new XRebelFatalException(e);
    }
  }

  private String queryText(SqlDBIOQuery query) {
    if (query.type == IOEvent.EventType.cassandra)
      return query.body;
    // A supplied title takes precedence, and the describer runs only when the title is null.
    return (query.title != null) ? query.title : this.sqlParser.describe(query.body, query.getTableNames());
  }

  @Override
  public Object toProtocolObject(Object object, RequestContext ctx) {
    return convert((IOQuery) object, ctx);
  }
}
