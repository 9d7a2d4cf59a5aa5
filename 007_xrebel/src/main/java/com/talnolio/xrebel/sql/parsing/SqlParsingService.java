/*
 * Entry point for SQL analysis; every query first goes through SqlParseCache. When it parses,
 * parameter values are placed at the parser's offsets and the table names are kept. Otherwise the
 * regex FallbackSqlParser fills placeholders and no table names are reported. Batches run each
 * parameter set through the same path, and the async variants run on the shared executor.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class SqlParsingService {

  private static final Logger LOG = LoggerFactory.getLogger("SQL");

  private final SqlParseCache parseCache;
  private final FallbackSqlParser fallbackParser;
  private final XRebelExecutorService executor;

  @Inject
  public SqlParsingService(SqlParseCache parseCache, FallbackSqlParser fallbackParser, XRebelExecutorService executor) {
    this.parseCache = parseCache;
    this.fallbackParser = fallbackParser;
    this.executor = executor;
  }

  public SqlParsingResult parse(final String sql) {
    return parse(sql, (ParameterValueProvider) null);
  }

  public SqlParsingResult parse(final String sql, ParameterValueProvider parameterValueProvider) {
    String processedSql = sql;
    List<String> tableNames = null;
    // The cache key is the raw SQL before substitution, so one statement run with different values
    // is parsed only once.
    SqlParseCache.ParsedQuery pq = parseCache.parse(processedSql);
    if (pq.parsed) {
      // Without a provider, or when the parser found no parameters, the SQL is returned as given.
      if (parameterValueProvider != null && pq.parameters != null) {
        processedSql = pq.substituteParams(processedSql, parameterValueProvider);
      }
      tableNames = pq.tableNames;
    } else {
      LOG.trace("Using sql handling fallback");
      if (parameterValueProvider != null) {
        processedSql = fallbackParser.replacePlaceholders(processedSql, parameterValueProvider);
      }
    }
    return new SqlParsingResult(processedSql, tableNames);
  }

  /**
   * Parses once per provider and joins the results under a header line, with each result ending in
   * ";\n". Example: two providers for "insert into t values (?)" give the header, then the
   * statement with the first value set, then with the second. Table names are merged through a
   * HashSet, which drops duplicates and does not keep order. An empty provider list yields only
   * the header.
   */
  public SqlParsingResult parseBatch(final String sql, List<ParameterValueProvider> parameterValueProviders) {
    Set<String> tableNames = new HashSet<String>();
    StringBuilder sb = new StringBuilder("--/* Batch Query */\n");
    for (ParameterValueProvider pvp : parameterValueProviders) {
      SqlParsingResult parsingResult = parse(sql, pvp);
      String processedSql = parsingResult.getProcessedSql();
      if (parsingResult.getTableNames() != null) {
        tableNames.addAll(parsingResult.getTableNames());
      }
      sb.append(processedSql);
      sb.append(";\n");
    }
    return new SqlParsingResult(sb.toString(), new ArrayList<String>(tableNames));
  }

  public Future<SqlParsingResult> parseAsync(final String sql) {
    return parseAsync(sql, null);
  }

  public Future<SqlParsingResult> parseAsync(final String sql, final ParameterValueProvider parameterValueProvider) {
    // Any exception from parse reaches the caller only through the returned Future's get.
    return executor.getExecutor().submit(new Callable<SqlParsingResult>() {
      @Override
      public SqlParsingResult call() throws Exception {
        return parse(sql, parameterValueProvider);
      }
    });
  }

  public Future<SqlParsingResult> parseBatchAsync(final String sql, final List<ParameterValueProvider> parameterValueProviders) {
    return executor.getExecutor().submit(new Callable<SqlParsingResult>() {
      @Override
      public SqlParsingResult call() throws Exception {
        return parseBatch(sql, parameterValueProviders);
      }
    });
  }
}
