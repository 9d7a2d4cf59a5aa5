/*
 * Wires the Couchbase support into the agent's injector. CouchbaseModule is registered as a core
 * module, whose boot hook installs the class processors, and the collector, view-definition
 * factory, server settings and reporting classes are bound. The converter, the settings endpoint
 * and the Simba handler are contributed to the sets of AbstractIOQueryConverter, ApiEndpoint and
 * JdbcQueryHandler implementations.
 */
package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.ApiEndpoint;
import com.talnolio.xrebel.CouchbaseSettingsHandler;
import com.talnolio.xrebel.couchbase.sdk.CouchbaseCollector;
import com.talnolio.xrebel.couchbase.sdk.ServerSettings;
import com.talnolio.xrebel.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.JdbcQueryHandler;

public class CouchbasePlugin extends XRebelPlugin {

  public CouchbasePlugin() {
    super(XRebelPluginType.COUCHBASE);
  }

  @Override
  protected void configure() {
    bindCoreModule().a_3(CouchbaseModule.class);
    
    bind(CouchbaseCollector.class);
    bind(CouchbaseViewDefFactory.class);
    bind(ServerSettings.class);
    bind(CouchbaseStatsReporting.class);
    bind(CouchbaseVersionReporting.class);
    
    bindingSetOf(AbstractIOQueryConverter.class).a().a_3(CouchbaseIOQueryConverter.class);
    bindingSetOf(ApiEndpoint.class).a().a_3(CouchbaseSettingsHandler.class);
    bindingSetOf(JdbcQueryHandler.class).a().a_3(SimbaJdbcQueryHandler.class);
  }

}
