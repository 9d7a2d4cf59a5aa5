/*
 * Guice singleton core module that sets up JDBC instrumentation at boot. The constructor hands the
 * parsing service and formatter to AnalyzerServices. initialize then registers three processors
 * with the BoottimeServices, one each for connections, statements and result sets. Two
 * configuration flags choose how they are registered. With the prebuilt hierarchy they apply to
 * all classes and get fixed wrapper-name lists; in dynamic-only mode they apply only to
 * implementations of the java.sql interfaces.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.Obfuscator;
import com.talnolio.xrebel.PluginEnablementChecker;
import com.talnolio.xrebel.analyzer.AnalyzerServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.JdbcStatementProcessor;
import com.talnolio.xrebel.cbp.ResultSetCBP;
import com.talnolio.xrebel.cbp.StatementCBP;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

@Singleton
public class JdbcModule implements CoreModule {

  private static final Logger LOGGER = LoggerFactory.getLogger("JDBC");
  private static final String[] EMPTY_NAMES = new String[0];

  private final PluginEnablementChecker rebelContext;
  private final RebelConfiguration configuration;

  @Inject
  public JdbcModule(PluginEnablementChecker rebelContext, RebelConfiguration configuration, SqlParsingService sqlParsingService, Obfuscator sqlFormatter) {
    this.configuration = configuration;
    this.rebelContext = rebelContext;
    // This static registration happens at construction, so it is in place before initialize runs.
    AnalyzerServices.init(sqlParsingService, sqlFormatter);
  }

  @Override
  public void initialize(BoottimeServices bootServices) {
    // Only a warning: boot continues, and the first branch below still runs with empty wrapper
    // lists and a false dynamic flag.
    if (!configuration.sqlPrebuiltJdbcHierarchy && !configuration.sqlDynamicJdbcHierarchy) {
      LOGGER.warn("Both pre-built and dynamic JDBC hierarchies have been disabled. JDBC queries will not be shown!");
    }

    // Dynamic off comes here whatever prebuilt is, and both on also comes here with the dynamic
    // flag passed along. Only dynamic on with prebuilt off takes the else branch.
    if (!configuration.sqlDynamicJdbcHierarchy || configuration.sqlPrebuiltJdbcHierarchy) {
      String[] wrappersToAdapt = getConnectionWrappers();
      String[] preparedStatementWrappers = getStatementWrappers();
      String[] resultSetWrappers = getResultSetWrappers();

      bootServices.addCBPForAllClasses(new JdbcStatementProcessor(rebelContext, wrappersToAdapt, configuration.sqlDynamicJdbcHierarchy));
      bootServices.addCBPForAllClasses(new StatementCBP(preparedStatementWrappers, configuration.sqlDynamicJdbcHierarchy));
      bootServices.addCBPForAllClasses(new ResultSetCBP(resultSetWrappers, configuration.sqlDynamicJdbcHierarchy));

    } else {
      // In dynamic-only mode the processors get null wrapper lists and a false dynamic flag.
      bootServices.addCBPForInterfaceImplementations(new JdbcStatementProcessor(rebelContext), Connection.class.getName());
      bootServices.addCBPForInterfaceImplementations(new StatementCBP(null, false), Statement.class.getName(), PreparedStatement.class.getName(), CallableStatement.class.getName());
      bootServices.addCBPForInterfaceImplementations(new ResultSetCBP(null, false), ResultSet.class.getName());

    }
  }

  /**
   * Each wrapper getter returns its JdbcWrapperClasses list only when prebuilt is on, and the
   * shared empty array otherwise.
   */
  private String[] getConnectionWrappers() {
    return configuration.sqlPrebuiltJdbcHierarchy ? JdbcWrapperClasses.CONNECTION_CLASSES : EMPTY_NAMES;
  }

  private String[] getStatementWrappers() {
    return configuration.sqlPrebuiltJdbcHierarchy ? JdbcWrapperClasses.STATEMENT_CLASSES : EMPTY_NAMES;
  }

  private String[] getResultSetWrappers() {
    return configuration.sqlPrebuiltJdbcHierarchy ? JdbcWrapperClasses.RESULT_SET_CLASSES : EMPTY_NAMES;
  }
}
