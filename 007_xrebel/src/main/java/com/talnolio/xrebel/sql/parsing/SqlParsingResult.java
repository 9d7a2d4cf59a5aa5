/*
 * Carries the SQL after parameter substitution and the table names found; parse leaves the names
 * null when the parser failed and the fallback was used.
 */
package com.talnolio.xrebel.sql.parsing;

import java.util.List;

public class SqlParsingResult {
  private final String processedSql;
  private final List<String> tableNames;

  public SqlParsingResult(String processedSql, List<String> tableNames) {
    this.processedSql = processedSql;
    this.tableNames = tableNames;
  }

  public List<String> getTableNames() {
    return tableNames;
  }

  public String getProcessedSql() {
    return processedSql;
  }

  @Override
  public String toString() {
    return String.format("SqlParsingResult{ processedSql=%s, tableNames=%s }", processedSql,
        tableNames);
  }
}
