/*
 * Declares the JDBC plugin: configure binds JdbcModule as its core module, binds SQLCollector and
 * opens an injectable set of JdbcQueryHandler implementations.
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
        bindCoreModule().to(JdbcModule.class);

        bind(SQLCollector.class);

        bindingSetOf(JdbcQueryHandler.class);
    }
}
