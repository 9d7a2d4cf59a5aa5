/*
 * Records an executed SQL statement. A call is dropped if it is SHOW WARNINGS and skipping is
 * configured. Otherwise the first custom handler that accepts the connection object gets it. If
 * none does, it becomes an IO query with its timings, a stack snapshot, the driver type and a
 * future of its table names, added to the IO collector.
 */
package com.talnolio.xrebel.sql.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcDriverType;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.ProcessingInfo;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

@Singleton
public final class SQLCollector {
  public final IOCollector collector;
  private final boolean skipShowWarnings;
  private final Set<JdbcQueryHandler> customHandlers;
  private final TableNamesParserFacade tableNamesParserFacade;

  @Inject
  public SQLCollector(IOCollector collector, RebelConfiguration conf, Set<JdbcQueryHandler> customHandlers, TableNamesParserFacade tableNamesParserFacade) {
    this.collector = collector;
    this.skipShowWarnings = conf.skipShowWarnings;
    this.customHandlers = customHandlers;
    this.tableNamesParserFacade = tableNamesParserFacade;
  }

  public void registerQuery(Object obj, IOEvent.EventType et, String body, Map<String, String> attributes, TimeMeasurement prepareTime, TimeMeasurement executeTime, ProcessingInfo info, Exception error) {
    // skip SHOW WARNINGS queries when configured to do so
    if ("sql".equals(et.name()) && skipShowWarnings && body.toUpperCase(Locale.ENGLISH).equals("SHOW WARNINGS")) {
        return;
    }

    JdbcQueryHandler handler = findCustomHandler(obj);
    if (handler != null) {
      handler.handleQuery(et, body, executeTime, info, error);
    } else {
      // Table names arrive as a pending future so parsing does not hold up the caller; the driver
      // type is derived from the connection object's class name.
      SqlDBIOQuery query = new SqlDBIOQuery(et, prepareTime, executeTime, tableNamesParserFacade.fetchTableNames(body), body, 
          collector.stackProvider().getStackSnapshot(), JdbcDriverType.forClassName(obj.getClass().getName()).name(), attributes, info);

      query.exception = error;

      collector.add(query);
    }
  }

  private JdbcQueryHandler findCustomHandler(Object connection) {
    // The first accepting handler wins, so with several matches the set's iteration order decides;
    // returns null when none accepts.
    for (JdbcQueryHandler qh : customHandlers) {
      if (qh.accepts(connection)) {
        return qh;
      }
    }
    return null;
  }

}
