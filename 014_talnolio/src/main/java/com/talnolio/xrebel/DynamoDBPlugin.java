/*
 * Plugin module for the DYNAMODB type. It binds AmazonHttpClientModule to the core so the AWS
 * client classes get rewritten, binds the DynamoDB handler and query builder, and adds
 * DynamoDBHandler to the set of HttpCore4Handler implementations.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.dynamodb.sdk.DynamoDBHandler;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBIOQueryBuilder;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

public class DynamoDBPlugin extends XRebelPluginModule {

	public DynamoDBPlugin() {
		super(XRebelPluginType.DYNAMODB);
	}

	@Override
	protected void configure() {
		bindToCoreModule(AmazonHttpClientModule.class);

		bind(DynamoDBHandler.class);
		bind(DynamoDBIOQueryBuilder.class);

		// Injections
		bindingSetOf(HttpCore4Handler.class).addBinding().to(DynamoDBHandler.class);
	}

}
