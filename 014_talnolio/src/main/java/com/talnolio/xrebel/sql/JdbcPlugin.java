package com.talnolio.xrebel.sql;

import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sql.sdk.SQLCollector;

public class JdbcPlugin extends XRebelPluginModule {
	public JdbcPlugin() {
		super(XRebelPluginType.JDBC);
	}

	@Override
	protected void configure() {
		bindToCoreModule(JdbcModule.class);
		bind(SQLCollector.class);
		// Declares the set binding even when no handler is bound, so an empty set can be injected.
		bindingSetOf(JdbcQueryHandler.class); // this allows other modules to register query handler to process the queries
	}
}
