package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.analyzer.SqlParserHolder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.ConnectionProcessor;
import com.talnolio.xrebel.cbp.ResultSetInstrumentation;
import com.talnolio.xrebel.cbp.StatementInstrumentation;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.DataObfuscator;
import com.talnolio.xrebel.PluginFilter;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sql.parsing.SqlParsingService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

@Singleton
public class JdbcCoreModule implements CoreModule {

  private static final Logger LOG = LoggerFactory.getLogger("JDBC");
  /**
   * Shared zero-length list handed to the processors when the prebuilt hierarchy is off, so they
   * get an empty array rather than null.
   */
  private final static String[] EMPTY_NAMES = new String[0];

  private final PluginFilter provider;
  private final RebelConfiguration configuration;

  @Inject
  public JdbcCoreModule(PluginFilter provider,
                        RebelConfiguration configuration,
                        SqlParsingService parsingService,
                        DataObfuscator formatter) {
    this.configuration = configuration;
    this.provider = provider;
    SqlParserHolder.configure(parsingService, formatter);
  }

  @Override
  public void initialize(BoottimeServices bts) {
    // Only warns. Initialization continues and still registers processors through the else branch
    // below.
    if (!configuration.prebuiltJdbcHierarchyEnabled && !configuration.dynamicJdbcHierarchyEnabled) {
      LOG.warn("Both pre-built and dynamic JDBC hierarchies have been disabled. JDBC queries will not be shown!");
    }
    // Only the dynamic hierarchy enabled: instrument implementations of the standard JDBC interfaces
    if (configuration.dynamicJdbcHierarchyEnabled && !configuration.prebuiltJdbcHierarchyEnabled) {
      bts.addCBPForInterfaceImplementations(new ConnectionProcessor(provider), Connection.class.getName());
      bts.addCBPForInterfaceImplementations(new StatementInstrumentation(null, false), Statement.class.getName(), PreparedStatement.class.getName(), CallableStatement.class.getName());
      bts.addCBPForInterfaceImplementations(new ResultSetInstrumentation(null, false), ResultSet.class.getName());
    } else {
      // Reached when the prebuilt hierarchy is on, with or without the dynamic one, and also when
      // both are off. In that last case each processor gets an empty name list and false.
      bts.addCBPForAllClasses(new ConnectionProcessor(provider, getConnectionNames(), configuration.dynamicJdbcHierarchyEnabled));
      bts.addCBPForAllClasses(new StatementInstrumentation(getStatementNames(), configuration.dynamicJdbcHierarchyEnabled));
      bts.addCBPForAllClasses(new ResultSetInstrumentation(getResultSetNames(), configuration.dynamicJdbcHierarchyEnabled));
    }
  }

  /**
   * Each of these three getters returns its prebuilt class-name list only while
   * prebuiltJdbcHierarchyEnabled is set.
   */
  private String[] getResultSetNames() {
    return configuration.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.RESULT_SET_CLASS_NAMES : EMPTY_NAMES;
  }

  private String[] getStatementNames() {
    return configuration.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.STATEMENT_CLASS_NAMES : EMPTY_NAMES;
  }

  private String[] getConnectionNames() {
    return configuration.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.CONNECTION_CLASS_NAMES : EMPTY_NAMES;
  }

}
