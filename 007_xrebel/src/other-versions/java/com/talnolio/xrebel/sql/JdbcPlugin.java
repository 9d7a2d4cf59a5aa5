/*
 * Plugin of type JDBC that binds JdbcCoreModule as its core module, along with SQLCollector and a
 * set of JdbcQueryHandler implementations.
 */
package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.sql.SQLCollector;

public class JdbcPlugin extends XRebelPlugin {

  public JdbcPlugin() {
    super(XRebelPluginType.JDBC);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(JdbcCoreModule.class);

    bind(SQLCollector.class);

    bindingSetOf(JdbcQueryHandler.class);
  }

}
