/*
 * Plugin module of the Cassandra type: wires CassandraCoreModule in as its core module and binds
 * CassandraCollector for injection.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cassandra.sdk.CassandraCollector;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class CassandraPlugin extends XRebelPluginModule {

    public CassandraPlugin() {
        super(XRebelPluginType.CASSANDRA);
    }

	@Override
	protected void configure() {
        bindToCoreModule(CassandraCoreModule.class);
		bind(CassandraCollector.class);
	}
}
