/*
 * Records database queries reported through registerQuery. Qualifying SHOW WARNINGS queries are
 * dropped first. Otherwise the query goes to the first JdbcQueryHandler whose a(statement) returns
 * true, or, failing that, becomes a SqlDBIOQuery with the current stack trace that is added to the
 * shared IOCollector. The constructor publishes the instance through a static field that
 * getInstance reads.
 */
package com.talnolio.xrebel.sql.sdk;

import com.talnolio.xrebel.bundled.com.google.inject.h;
import com.talnolio.xrebel.bundled.com.google.inject.q;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.SqlDBIOQuery;
import com.talnolio.xrebel.sdk.protocol.IOQueryData;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.sql.JdbcQueryHandler;
import com.talnolio.xrebel.sql.b;
import com.talnolio.xrebel.sql.parsing.TableNamesResult;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

@q
public final class SQLCollector {

  /**
   * Returns null until the constructor has run, and a later construction replaces the earlier
   * instance.
   */
  public static SQLCollector getInstance() {
    return INSTANCE;
  }

  @h
  public SQLCollector(IOCollector collector, RebelConfiguration conf1, Set<JdbcQueryHandler> jdbcHandlers) {
    // The field is volatile, so threads calling getInstance see the instance written here.
    INSTANCE = this;
    this.collector = collector;
    this.skipShowWarnings = conf1.g;
    this.customHandlers = jdbcHandlers;
  }

  private final Set<JdbcQueryHandler> customHandlers;
  public final IOCollector collector;
  private static volatile SQLCollector INSTANCE;
  private final boolean skipShowWarnings;

  public void registerQuery(Object statement,
                            IOQueryData.QueryType type,
                            String queryDetails,
                            TableNamesResult tableNames,
                            Map<String, String> params,
                            TimeMeasurement start,
                            TimeMeasurement end,
                            SqlDBIOQuery.ProcessingInfo info,
                            Exception e) {

    // English upper-casing makes the match case-insensitive, so "show warnings" is skipped too,
    // but only as an exact match with no extra whitespace.
    if("sql".equals(type.name())
            && skipShowWarnings
            && queryDetails.toUpperCase(Locale.ENGLISH).equals("SHOW WARNINGS")) {
      return;
    }
    // A custom handler replaces the default recording entirely, and start and params are not
    // passed to it.
    JdbcQueryHandler handler = findCustomHandler(statement);
    if(handler != null) {
      handler.a(type, queryDetails, tableNames, end, info, e);
    } else {
      SqlDBIOQuery fetch = new SqlDBIOQuery(type, start, end, queryDetails, collector.stackProvider().getStackTrace(), b.a(statement.getClass().getName()).name(), tableNames, params, info);
      fetch.exception = e;
      collector.add(fetch);
    }
  }

  /**
   * Iterates in the set's own order and returns null when the set is empty or no handler accepts.
   */
  private JdbcQueryHandler findCustomHandler(Object statement) {
    for(JdbcQueryHandler handler : customHandlers) {
      if(handler.a(statement)) {
        return handler;
      }
    }
    return null;
  }
}
