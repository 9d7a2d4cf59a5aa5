/*
 * Plugin of the CASSANDRA type; it binds CassandraModule as its core module and binds
 * CassandraCollector for injection.
 */
package com.talnolio.xrebel.sdk.io.cassandra;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class CassandraPlugin extends XRebelPlugin
{

  public CassandraPlugin()
  {
    super(XRebelPluginType.CASSANDRA);
  }

  @Override
  protected void configure()
  {
    bindCoreModule().to(CassandraModule.class);
    bind(CassandraCollector.class);
  }

}
