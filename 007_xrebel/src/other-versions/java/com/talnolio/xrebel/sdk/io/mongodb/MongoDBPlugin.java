/*
 * Wires MongoDB support into the plugin's bindings: binds the module, query builder and collector,
 * registers MongoDBModule through bindCoreModule().a_3, and adds MongoDBIOQueryConverter to the
 * set of AbstractIOQueryConverter bindings.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

public class MongoDBPlugin extends XRebelPlugin {

    public MongoDBPlugin() {
        super(XRebelPluginType.MONGODB);
    }
    @Override
    protected void configure() {
        bind(MongoDBModule.class);
        bindCoreModule().a_3(MongoDBModule.class);
        bind(IOQueryBuilder.class);
        bind(MongoDBCollector.class);
        bindingSetOf(AbstractIOQueryConverter.class).a().a_3(MongoDBIOQueryConverter.class);
    }
}
