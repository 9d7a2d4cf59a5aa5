/*
 * Wires Couchbase support into dependency injection. It binds the core module that registers class
 * hooks, then the collector, the view definition factory, server settings and the stats reporters.
 * It also adds one entry to each of three multibinding sets, so the shared converter, component
 * and JDBC handler lookups pick up the Couchbase ones.
 */
package com.talnolio.xrebel.io.couchbase;

import com.talnolio.xrebel.Component;
import com.talnolio.xrebel.CouchbaseIoQueryProcessor;
import com.talnolio.xrebel.io.couchbase.stats.CouchbaseStatsReporting;
import com.talnolio.xrebel.io.couchbase.stats.CouchbaseVersionReporting;
import com.talnolio.xrebel.io.couchbase.views.CouchbaseViewDefFactory;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.couchbase.CouchbaseCollector;
import com.talnolio.xrebel.sdk.io.couchbase.ServerSettings;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;
import com.talnolio.xrebel.sql.JdbcQueryHandler;

public class CouchbasePlugin extends XRebelPlugin {
  public CouchbasePlugin() {
    super(XRebelPluginType.COUCHBASE);
  }

  @Override
  protected void configure() {
    bindCoreModule().to(CouchbaseCoreModule.class);

    bind(CouchbaseCollector.class);
    bind(CouchbaseViewDefFactory.class);
    bind(ServerSettings.class);

    bind(CouchbaseStatsReporting.class);
    bind(CouchbaseVersionReporting.class);

    bindingSetOf(AbstractIOQueryConverter.class).addBinding().to(CouchbaseIOQueryConverter.class);

    bindingSetOf(Component.class).addBinding().to(CouchbaseIoQueryProcessor.class);

    // Adding SimbaJdbcQueryHandler here lets JDBC query reporting route Simba Couchbase
    // connections into the Couchbase collector.
    bindingSetOf(JdbcQueryHandler.class).addBinding().to(SimbaJdbcQueryHandler.class);
  }
}
