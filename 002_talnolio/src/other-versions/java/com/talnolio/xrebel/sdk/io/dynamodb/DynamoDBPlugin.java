/*
 * Plugin wiring that binds the query builder, adds DynamoDBHandler to the HttpCore4 handler set,
 * and binds the core module registering the processors.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

public class DynamoDBPlugin extends XRebelPlugin {

	public DynamoDBPlugin() {
		super(XRebelPluginType.DYNAMODB);
	}

	@Override
	protected void configure() {
		bind(DynamoDBIOQueryBuilder.class);
		bindingSetOf(HttpCore4Handler.class).addBinding().to(DynamoDBHandler.class);
		bindCoreModule().to(DynamoDBCoreModule.class);
	}
}
