/*
 * Caches, for each exact SQL string, the outcome of one run of the bundled SQL parser: the table
 * names it references and the offsets of each parameter marker. getOrParse stores a Future before
 * parsing, so concurrent callers for the same text wait on one parse. Failed parses are stored as
 * results with parsed false, so a failing query is not parsed again until its entry is evicted.
 * ParseResult.substitute later writes parameter values into the recorded offsets.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.CacheBuilders;
import com.talnolio.xrebel.EvictionListener;
import com.talnolio.xrebel.Obfuscator;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.ParameterNode;
import com.talnolio.xrebel.bundled.com.foundationdb.sql.parser.SQLParser;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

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

  private static final Logger LOGGER = LoggerFactory.getLogger("SQL");

  private final ConcurrentMap<String, Future<ParseResult>> cache;

  private final Obfuscator sqlFormatter;

  @Inject
  public SqlParseCache(RebelConfiguration configuration, Obfuscator sqlFormatter) {
    this(configuration.sqlCacheSize, sqlFormatter);
  }

  public SqlParseCache(int cacheSize, Obfuscator sqlFormatter) {
    this.sqlFormatter = sqlFormatter;
    CacheBuilders.CacheBuilder cacheBuilder = new CacheBuilders.CacheBuilder();
    cacheBuilder = cacheBuilder.maximumSize(cacheSize);

    // The eviction listener is attached only if trace logging is on at construction time. It logs
    // the first 150 characters of the evicted key.
    if (LOGGER.isTraceEnabled()) {
      cacheBuilder.listener(new EvictionListener<String, Future<ParseResult>>() {
        @Override
        public void onEviction(final String key, Future<ParseResult> value) {
          logWithHash(StringUtils.truncate(key, 150), "Entry evicted from sql query cache: ");
        }
      });
    }
    this.cache = cacheBuilder.build();
  }

  public ParseResult getOrParse(final String sql) {
    // The loop repeats only after a cancelled future, which is removed so that the next pass
    // installs a fresh task.
    while (true) {
      Future<ParseResult> future = cache.get(sql);
      if (future == null) {
        FutureTask<ParseResult> futureTask = new FutureTask<ParseResult>(new Callable<ParseResult>() {
          @Override
          public ParseResult call() throws Exception {
            return parseUncached(sql);
          }
        });
        // If another thread stored a future first, that one is awaited and this task is dropped
        // without running.
        future = cache.putIfAbsent(sql, futureTask);
        if (future == null) {
          future = futureTask;
          // The winning thread parses synchronously on its own thread. parseUncached catches
          // Exception itself, so the ExecutionException below arises only from other throwables.
          futureTask.run();
        }
      }
      try {
        return future.get();
      } catch (CancellationException e) {
        // The two-argument remove deletes the entry only while it still maps to this same future.
        cache.remove(sql, future);
        LOGGER.warn("Sql parsing has been cancelled", e);
      } catch (InterruptedException e) {
        // Restores the interrupt flag. The shared FAILED_PARSE is returned and nothing new is
        // cached.
        Thread.currentThread().interrupt();
        LOGGER.info("Sql parsing has been interrupted", e);
        return FAILED_PARSE;
      } catch (ExecutionException e) {
        LOGGER.error("Sql parser has failed", e);
        return FAILED_PARSE;
      }
    }
  }

  private ParseResult parseUncached(String sql) {
    logWithHash(sql, "Going to parse a query with hashcode: ");

    ParseResult result = new ParseResult();

    try {
      SQLParser parser = new SQLParser();
      result.tableNames = TableNameCollector.collectTableNames(parser.parseStatement(sql));
      List<ParameterNode> parameterNodes = parser.getParameterList();
      // placeholders stays null when the statement has no parameters, and SqlParsingService checks
      // for that before substituting.
      if (parameterNodes.size() > 0) {
        result.placeholders = new ArrayList<ParameterSpan>(parameterNodes.size());
        for (ParameterNode parameterNode : parameterNodes) {
          result.placeholders.add(new ParameterSpan(parameterNode.getBeginOffset(), parameterNode.getEndOffset()));
        }
      }
      result.parsed = true;
    } catch (Exception e) { // a failed parse is only logged; callers then fall back to java-defined parsing.
      // With the formatter enabled, only its formatted SQL is logged. Otherwise the truncated SQL
      // with the exception is logged, then the full SQL.
      if (sqlFormatter.isEnabled()) {
        LOGGER.info("Parsing '" + sqlFormatter.obfuscate(sql, "sql") + "' did not succeed.");
      } else {
        LOGGER.info("Parsing '" + StringUtils.truncate(sql, 150) + "' did not succeed: " + e);
        LOGGER.info(sql);
      }
      result.parsed = false;
      result.error = e.getMessage();
    }
    return result;
  }

  private void logWithHash(String sql, String message) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(message + sql.hashCode() + ": " + (sqlFormatter.isEnabled() ? sqlFormatter.obfuscate(sql, "sql") : sql));
    }
  }

  public static class ParseResult {

    public List<String> tableNames;

    public List<ParameterSpan> placeholders;

    public boolean parsed;

    public String error;

    String substitute(String sql, ParameterValues paramValues) {
      try {
        // Uses the same backward order as the fallback parser: the first value goes to the last
        // span, which keeps earlier offsets valid. The end offset is treated as inclusive.
        // Example: a span of 7..7 in "select ? from t" gives replace(7, 8, "1"), which yields
        // "select 1 from t".
        int i = this.placeholders.size() - 1;
        StringBuilder sb = new StringBuilder(sql);
        for (String paramValue : paramValues.getParamValues(this.placeholders.size())) {
          ParameterSpan p = this.placeholders.get(i--);
          if (paramValue == null) {
            paramValue = "?";
          } else if (paramValues.surroundWithMarks()) {
            paramValue = "{mark}" + paramValue + "{/mark}";
          }
          sb.replace(p.start, p.end + 1, paramValue);
        }
        return sb.toString();
      } catch (Exception e) {
        // This method should not throw exceptions; the unmodified sql is returned instead.
        LOGGER.warn("Unable to substitute placeholders", e);
        // Any failure, such as more values than spans, returns the SQL unchanged.
        return sql;
      }
    }

  }

  /**
   * Shared result for interrupted or failed futures. Its lists stay null, and it is never put into
   * the cache.
   */
  private static final ParseResult FAILED_PARSE = new ParseResult() {
    {
      this.parsed = false;
    }
  };

  private static class ParameterSpan {

    public final int start;
    public final int end;

    ParameterSpan(int start, int end) {
      this.start = start;
      this.end = end;
    }

  }

}
