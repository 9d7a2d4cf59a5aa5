/*
 * Turns raw SQL plus optional parameter values into display SQL and table names. Each call first
 * asks SqlParseCache. A parsed result has values substituted at the parser's offsets and supplies
 * the table names. A failed one hands substitution to FallbackSqlParser and reports no table
 * names. The batch and async variants reuse the single-statement parse, and the async ones submit
 * it to the shared executor.
 */
package com.talnolio.xrebel.sql.parsing;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@Singleton
public class SqlParsingService {

  private static final Logger LOGGER = LoggerFactory.getLogger("SQL");

  private final SqlParseCache parseCache;
  private final FallbackSqlParser fallbackParser;
  private final XRebelExecutorService executor;

  @Inject
  public SqlParsingService(SqlParseCache parseCache, FallbackSqlParser fallbackParser, XRebelExecutorService executor) {
    this.parseCache = parseCache;
    this.fallbackParser = fallbackParser;
    this.executor = executor;
  }

  public SqlParsingResult parse(String sql) {
    // The cast selects the ParameterValues overload over the List one.
    return parse(sql, (ParameterValues)null);
  }

  public SqlParsingResult parse(String sql, ParameterValues paramValues) {
    String processedSql = sql;
    List<String> tableNames = null;

    SqlParseCache.ParseResult parseResult = this.parseCache.getOrParse(processedSql);

    if (parseResult.parsed) {
      // With no values, or with no placeholders found, the SQL is returned unchanged.
      if (paramValues != null && parseResult.placeholders != null) {
        processedSql = parseResult.substitute(processedSql, paramValues);
      }
      tableNames = parseResult.tableNames;
    } else {
      LOGGER.trace("Using sql handling fallback");
      if (paramValues != null) {
        processedSql = fallbackParser.parse(processedSql, paramValues);
      }
    }
    return new SqlParsingResult(processedSql, tableNames);
  }

  /**
   * Each value set is parsed separately and appended, followed by ";\n", after a header line.
   * Table names are merged through a HashSet, so duplicates and their order are lost. Example: two
   * value sets over "insert into t values (?)" give the header, two insert lines and [t]. An empty
   * list yields only the header.
   */
  public SqlParsingResult parse(String sql, List<ParameterValues> paramValues) {
    Set<String> tableNames = new HashSet<String>();
    StringBuilder builder = new StringBuilder("--/* Batch Query */\n");
    for (ParameterValues pv : paramValues) {
      SqlParsingResult sqlParsingResult = parse(sql, pv);
      String processedSql = sqlParsingResult.getProcessedSql();
      if (sqlParsingResult.getTableNames() != null) {
        tableNames.addAll(sqlParsingResult.getTableNames());
      }
      builder.append(processedSql);
      builder.append(";\n");
    }
    return new SqlParsingResult(builder.toString(), new ArrayList<String>(tableNames));
  }

  public Future<SqlParsingResult> parseAsync(String sql) {
    return parseAsync(sql, null);
  }

  /**
   * parse runs on an executor thread, and any exception it throws surfaces from Future.get.
   */
  public Future<SqlParsingResult> parseAsync(final String sql, final ParameterValues paramValues) {
    return executor.getExecutor().submit(new Callable<SqlParsingResult>() {
      public SqlParsingResult call() throws Exception {
        return parse(sql, paramValues);
      }
    });
  }

  public Future<SqlParsingResult> parseBatchAsync(final String sql, final List<ParameterValues> paramValues) {
    return executor.getExecutor().submit(new Callable<SqlParsingResult>() {
      public SqlParsingResult call() throws Exception {
        return parse(sql, paramValues);
      }
    });
  }
}
