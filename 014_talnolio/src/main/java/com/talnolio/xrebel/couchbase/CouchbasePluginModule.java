/*
 * Registers the Couchbase plugin's parts with the bundled Guice injector under the COUCHBASE
 * plugin type. These parts are the boot-time services module, the collector, the view and settings
 * helpers, and the stats reporters. It also adds the Couchbase plugin service and the Simba JDBC
 * handler to shared sets, where they sit beside other plugins' entries.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.CouchbasePluginService;
import com.talnolio.xrebel.PluginService;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.sql.JdbcQueryHandler;

public class CouchbasePluginModule extends XRebelPluginModule {

  public CouchbasePluginModule() {
    super(XRebelPluginType.COUCHBASE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(CouchbaseServicesModule.class);

    bind(CouchbaseCollector.class);
    bind(CouchbaseViewDefFactory.class);
    bind(ServerSettings.class);

    bind(CouchbaseStatsReporting.class);
    bind(CouchbaseVersionReporting.class);

    bindingSetOf(PluginService.class).addBinding().to(CouchbasePluginService.class);

    // Adds SimbaQueryHandler to the JdbcQueryHandler set, so Simba driver statements can be routed
    // here instead of being recorded as plain SQL.
    bindingSetOf(JdbcQueryHandler.class).addBinding().to(SimbaQueryHandler.class);
  }

}
