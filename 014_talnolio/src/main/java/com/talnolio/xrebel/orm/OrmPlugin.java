/*
 * Registers the ORM plugin with the dependency injector. configure attaches HibernateOrmModule as
 * a core module and binds SqlPlaceholderReplacer, ORMInfoBuilder, ORMCollector and
 * XrSessionMetadata.
 */
package com.talnolio.xrebel.orm;

import com.talnolio.xrebel.SqlPlaceholderReplacer;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrSessionMetadata;

public class OrmPlugin extends XRebelPluginModule {

	public OrmPlugin() {
		super(XRebelPluginType.ORM);
	}

	@Override
	protected void configure() {
		bindToCoreModule(HibernateOrmModule.class);

		// ORMInfoBuilder receives this SqlPlaceholderReplacer through its injected constructor.
		bind(SqlPlaceholderReplacer.class);
		bind(ORMInfoBuilder.class);
		bind(ORMCollector.class);
		bind(XrSessionMetadata.class);
	}

}
