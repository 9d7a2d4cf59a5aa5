/*
 * Declares the Cassandra plugin type; its Guice-style configuration binds CassandraModule as the
 * core module and registers CassandraCollector.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class CassandraPlugin extends XRebelPlugin {

  public CassandraPlugin() {
    super(XRebelPluginType.CASSANDRA);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(CassandraModule.class);
    bind(CassandraCollector.class);
  }
}
