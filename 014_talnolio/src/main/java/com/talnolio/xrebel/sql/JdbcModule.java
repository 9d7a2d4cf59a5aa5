/*
 * Chooses, from two configuration flags, how the JDBC connection, statement and result set
 * processors are installed at boot. When only the dynamic hierarchy is enabled, they are attached
 * to implementations of the java.sql interfaces. Otherwise each is registered for all classes,
 * together with the prebuilt class-name list (or an empty one) and the dynamic flag. With both
 * flags off, only a warning is logged and registration still runs.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.ConnectionStatementTransformer;
import com.talnolio.xrebel.ResultSetTransformer;
import com.talnolio.xrebel.StatementSpy;

/**
 * The JDBC module registers proxies for JDBC connections, statements and result sets to trace when they are
 * used.
 */
@Singleton
public class JdbcModule implements CoreModule {
  private static final Logger log = LoggerFactory.getLogger("JDBC");
  /**
   * Zero-length list passed to the processors when the prebuilt hierarchy is off, so they receive
   * an empty set of class names.
   */
  private static final String[] EMPTY = new String[0];

  private final PluginEnablement spyFactory;
  private final RebelConfiguration config;

  @Inject
  public JdbcModule(PluginEnablement spyFactory, RebelConfiguration config) {
    this.config = config;
    this.spyFactory = spyFactory;
  }

  @Override
  public void initialize(BoottimeServices services) {
    if (!config.prebuiltJdbcHierarchyEnabled && !config.dynamicJdbcHierarchyEnabled) {
      log.warn("Both pre-built and dynamic JDBC hierarchies have been disabled. JDBC queries will not be shown!");
    }

    try {
      // A ClassNotFoundException skips the failing registration and every later one in
      // registerSpies, while startup carries on.
      registerSpies(services);
    } catch (ClassNotFoundException e) {
      // ignored
    }
  }

  private void registerSpies(BoottimeServices services) throws ClassNotFoundException
  {
    // Example: dynamic on and prebuilt off takes the interface path. With both off, control falls
    // to the else branch with empty name lists and the dynamic flag false.
    if (config.dynamicJdbcHierarchyEnabled && !config.prebuiltJdbcHierarchyEnabled) {
      // Only the dynamic hierarchy: register on the JDBC interfaces themselves.
      services.addCBPForInterfaceImplementations(new ConnectionStatementTransformer(spyFactory), "java.sql.Connection");
      services.addCBPForInterfaceImplementations(new StatementSpy(null, false), "java.sql.Statement", "java.sql.PreparedStatement", "java.sql.CallableStatement");
      services.addCBPForInterfaceImplementations(new ResultSetTransformer(null, false), "java.sql.ResultSet");
    } else {
      services.addCBPForAllClasses(new ConnectionStatementTransformer(spyFactory, connectionClassNames(), config.dynamicJdbcHierarchyEnabled));
      services.addCBPForAllClasses(new StatementSpy(statementClassNames(), config.dynamicJdbcHierarchyEnabled));
      services.addCBPForAllClasses(new ResultSetTransformer(resultSetClassNames(), config.dynamicJdbcHierarchyEnabled));
    }
  }

  private String[] connectionClassNames() {
    // Only the prebuilt flag decides which list is returned; the dynamic flag is passed separately
    // to each processor.
    return config.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.connectionClassNames : EMPTY;
  }

  private String[] statementClassNames() {
    return config.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.statementClassNames : EMPTY;
  }

  private String[] resultSetClassNames() {
    return config.prebuiltJdbcHierarchyEnabled ? JdbcClassNames.resultSetClassNames : EMPTY;
  }

}
