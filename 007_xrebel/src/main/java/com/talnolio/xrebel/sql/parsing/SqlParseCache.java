/*
 * Memoizes SQL parse results in a size-bounded map keyed by the exact SQL string. It stores
 * Futures so that threads asking for the same statement at the same time share one parse. doParse
 * runs the bundled SQL parser, collecting table names through TableNameCollector and each
 * parameter's start and end offsets. Parse failures are recorded in the ParsedQuery rather than
 * thrown, and ParsedQuery.substituteParams later uses the offsets to insert values.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.ParameterNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.SQLParser;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.StatementNode;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.Caches;
import com.talnolio.xrebel.CacheRemovalListener;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.DataObfuscator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

@Singleton
public final class SqlParseCache {

  private static final Logger LOG = LoggerFactory.getLogger("SQL");

  private final ConcurrentMap<String, Future<ParsedQuery>> cache;
  private final DataObfuscator formatter;

  @Inject
  public SqlParseCache(RebelConfiguration configuration, DataObfuscator formatter) {
    this(configuration.sqlQueryCacheSize, formatter);
  }

  public SqlParseCache(int numEntries, DataObfuscator formatter) {
    this.formatter = formatter;
    Caches.CacheBuilder<String, Future<ParsedQuery>> builder =
            new Caches.CacheBuilder<String, Future<ParsedQuery>>().maximumSize(numEntries);
    // The eviction logger is attached only if trace logging is on when the cache is built; turning
    // trace on later adds no listener.
    if (LOG.isTraceEnabled()) {
      builder.removalListener(new CacheRemovalListener<String, Future<ParsedQuery>>() {
        @Override
        public void onRemoval(String key, Future<ParsedQuery> value) {
          logTrace(StringUtils.abbreviate(key, 150), "Entry evicted from sql query cache: ");
        }
      });
    }
    cache = builder.build();
  }

  /**
   * Whichever caller wins putIfAbsent runs the parse on its own thread, and every other caller for
   * the same SQL blocks in get until it finishes. The loop repeats only after a cancellation, once
   * the stale entry is removed.
   */
  public ParsedQuery parse(final String sql) {
    while (true) {
      Future<ParsedQuery> future = cache.get(sql);
      if (future == null) {
        Callable<ParsedQuery> eval = new Callable<ParsedQuery>() {
          @Override
          public ParsedQuery call() throws Exception {
            return doParse(sql);
          }
        };
        FutureTask<ParsedQuery> task = new FutureTask<ParsedQuery>(eval);
        future = cache.putIfAbsent(sql, task);
        if (future == null) {
          future = task;
          task.run();
        }
      }
      try {
        return future.get();
      } catch (CancellationException e) {
        // Two-argument remove drops the entry only if it still maps to this future, leaving a
        // newer one in place.
        cache.remove(sql, future);
        LOG.warn("Sql parsing has been cancelled", e);
        continue; // restart
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the caller, and UNPARSEABLE is returned.
        Thread.currentThread().interrupt();
        LOG.info("Sql parsing has been interrupted", e);
        return UNPARSEABLE;
      } catch (ExecutionException e) {
        LOG.error("Sql parser has failed", e);
        return UNPARSEABLE;
      }
    }
  }

  private ParsedQuery doParse(String sql) {
    logTrace(sql, "Going to parse a query with hashcode: ");
    // The result is cached whether or not parsing succeeds, so a statement that fails is not
    // parsed again until it is evicted.
    ParsedQuery pq = new ParsedQuery();
    try {
      SQLParser sqlParser = new SQLParser();
      StatementNode insertNode = sqlParser.parseStatement(sql);
      pq.tableNames = TableNameCollector.collectTableNames(insertNode);
      List<ParameterNode> pl = sqlParser.getParameterList();
      // parameters stays null when the statement has no placeholders; SqlParsingService checks for
      // that before substituting.
      if (pl.size() > 0) {
        pq.parameters = new ArrayList<ParamRange>(pl.size());
        for (ParameterNode node : pl) {
          pq.parameters.add(new ParamRange(node.getBeginOffset(), node.getEndOffset()));
        }
      }
      pq.parsed = true;
    } catch (Exception e) {
      if (formatter.isEnabled()) {
        LOG.info("Parsing '" + formatter.obfuscateQuery(sql, "sql") + "' did not succeed.");
      } else {
        LOG.info("Parsing '" + StringUtils.abbreviate(sql, 150) + "' did not succeed: " + e);
        LOG.info(sql);
      }
      pq.parsed = false;
      pq.errorMessage = e.getMessage();
    }
    return pq;
  }

  private void logTrace(String sql, String msg) {
    if (LOG.isTraceEnabled()) {
      LOG.trace(msg + sql.hashCode() + ": " + (formatter.isEnabled() ? formatter.obfuscateQuery(sql, "sql") : sql));
    }
  }

  public static class ParsedQuery {
    public List<String> tableNames;
    public List<ParamRange> parameters;
    public boolean parsed;
    public String errorMessage;

    /**
     * Replaces parameter ranges from last to first so earlier offsets stay valid, treating the end
     * offset as inclusive. Example: in "select * from t where a = ?" the range 26..26 becomes
     * replace(26, 27, value). A null value puts back "?". Any exception returns the SQL unchanged.
     */
    String substituteParams(String sql, ParameterValueProvider parameterValueProvider) {
      try {
        int i = parameters.size() - 1;
        StringBuilder sb = new StringBuilder(sql);
        for (String value : parameterValueProvider.getParamValues(parameters.size())) {
          ParamRange pr = parameters.get(i--);
          String replacement = value != null ? (parameterValueProvider.surroundWithMarks() ? "{mark}" + value + "{/mark}" : value) : "?";
          sb.replace(pr.begin, pr.end + 1, replacement);
        }
        return sb.toString();
      } catch (Exception e) {
        LOG.warn("Unable to substitute placeholders", e);
        return sql;
      }
    }
  }

  /**
   * Shared result for interrupted or failed parses. It is never put in the cache, and its
   * tableNames and parameters are null.
   */
  private static final ParsedQuery UNPARSEABLE = new ParsedQuery() {{parsed = false;}};

  private static class ParamRange {
    public final int begin;
    public final int end;

    ParamRange(int begin, int end) {
      this.begin = begin;
      this.end = end;
    }
  }
}
