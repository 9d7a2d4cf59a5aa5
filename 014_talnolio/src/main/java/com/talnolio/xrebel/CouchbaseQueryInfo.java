/*
 * Captures a Couchbase query from a call's arguments and starts table-name parsing for it at
 * construction. It formats the query with those table names on request. The statement is chosen
 * once, in the constructor. The table names arrive through a Future, so getFormattedStatement may
 * block until parsing finishes.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sql.parsing.QueryDescriber;
import com.talnolio.xrebel.sql.parsing.TableNamesParserFacade;

import java.util.List;
import java.util.concurrent.Future;

public class CouchbaseQueryInfo implements QueryInfo {

  private static final Logger logger = LoggerFactory.getLogger("Couchbase");

  private final QueryDescriber formatter;

  private final String statement;
  private final Future<List<String>> tableNames;

  public CouchbaseQueryInfo(Object[] objArray, TableNamesParserFacade tableNamesParser, QueryDescriber formatter) {
    this.formatter = formatter;

    String statementRepr = "Undefined";

    // The first argument that is an N1qlQuery, a Path-like type or a String wins. If no argument
    // matches, the statement stays "Undefined". A null element is skipped.
    for (Object obj : objArray) {
      if (obj == null) {
        continue;
      }
      // Matching is by simple class name, so no Couchbase types are needed here; any class whose
      // simple name contains Path, such as JsonPath, takes the toString branch.
      String className = obj.getClass().getSimpleName();
      if (className.endsWith("N1qlQuery")) {
        // The text comes from a public no-argument statement() method called reflectively.
        statementRepr = invokeStringGetter(obj, "statement");
        break;
      } else if (className.contains("Path") || className.equals("String")) {
        statementRepr = obj.toString();
        break;
      }
    }

    this.statement = statementRepr;
    // Parsing is requested even when the statement is Undefined or [Error].
    this.tableNames = tableNamesParser.fetchTableNames(statementRepr);
  }

  @Override
  public String getFormattedStatement() {
    // Any failure, including a parse error or an interruption while waiting on the Future, falls
    // back to the raw statement.
    try {
      return formatter.describe(statement, tableNames.get());
    } catch (Exception e) {
      return statement;
    }
  }

  @Override
  public String getStatement() {
    return statement;
  }

  /**
   * Calls a public no-argument method reflectively and returns its toString; any failure,
   * including a null return, is logged and gives [Error].
   */
  private String invokeStringGetter(Object obj, String methodName) {
    try {
      return obj.getClass().getMethod(methodName).invoke(obj).toString();
    } catch (Exception e) {
      logger.error("Failed to execute method.", e);
      return "[Error]";
    }
  }
}
