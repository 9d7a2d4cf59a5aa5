/*
 * Records a query-style Couchbase call. The constructor picks the statement text from the call's
 * arguments and parses it once with SqlParsingService. The parsed table names become getItems,
 * while describe and getDetail both return the raw statement.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sql.parsing.SqlParsingResult;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

import java.util.List;

public class QueryOperation implements CouchbaseOperation {

  private static final Logger LOG = LoggerFactory.getLogger("Couchbase");

  /**
   * Stays "Undefined" when no argument matches, and that text is what gets parsed.
   */
  private String statement = "Undefined";

  private final SqlParsingResult parsingResult;

  /**
   * A later matching argument overwrites an earlier one, so the last N1qlQuery, path-like or
   * String argument sets the statement. A null argument is skipped.
   */
  public QueryOperation(Object[] params, SqlParsingService parsingService) {
    for (Object p : params) {
      if (p == null) {
        continue;
      }
      String className = p.getClass().getSimpleName();
      // Query objects are matched by simple class name suffix and read reflectively through their
      // public no-argument statement() method.
      if (className.endsWith("N1qlQuery")) {
        statement = invokeStringMethod(p, "statement");
      }
      else if (className.contains("Path") || className.equals("String")) {
        statement = p.toString();
      }
    }
    parsingResult = parsingService.parse(statement);
  }

  @Override
  public String describe() {
    return statement;
  }

  @Override
  public String getDetail() {
    return statement;
  }

  /**
   * Any failure, including a null return value reaching toString, is logged and turned into the
   * text "[Error]", so construction still completes.
   */
  private String invokeStringMethod(Object document, String name) {
    try {
      return document.getClass().getMethod(name).invoke(document).toString();
    } catch (Exception e) {
      LOG.error("Failed to execute method.", e);
      return "[Error]";
    }
  }

  @Override
  public List<String> getItems() {
    return parsingResult.getTableNames();
  }

}
