/*
 * Keeps the parsing service and the context in static fields read by the statement spies; setup
 * must run before any spy is created.
 */
package com.talnolio.xrebel.analyzer;

import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

public final class SqlParserHolder {
  static SqlParsingService configure;
  static DataObfuscator context;

  public static void setup(SqlParsingService service, DataObfuscator ctx) {
    configure = service;
    context = ctx;
  }
}
