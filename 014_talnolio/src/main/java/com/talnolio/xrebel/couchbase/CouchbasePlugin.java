/*
 * Declares the wiring for the Couchbase plugin. The constructor tags the module with the COUCHBASE
 * plugin type. configure registers the core module, the collector, settings and reporting classes,
 * and adds one entry to each of two handler sets.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.RouteHandler;
import com.talnolio.xrebel.CouchbaseSettingsHandler;
import com.talnolio.xrebel.sql.JdbcQueryHandler;

public class CouchbasePlugin extends XRebelPluginModule {

  public CouchbasePlugin() {
    super(XRebelPluginType.COUCHBASE);
  }

  @Override
  protected void configure() {
    bindToCoreModule(CouchbaseModule.class);
    bind(CouchbaseCollector.class);
    bind(CouchbaseViewDefFactory.class);
    bind(ServerSettings.class);
    bind(CouchbaseStatsReporting.class);
    bind(CouchbaseVersionReporting.class);
    // addBinding adds a member to each handler set rather than binding RouteHandler or
    // JdbcQueryHandler itself.
    bindingSetOf(RouteHandler.class).addBinding().to(CouchbaseSettingsHandler.class);
    bindingSetOf(JdbcQueryHandler.class).addBinding().to(SimbaQueryHandler.class);
  }
}
