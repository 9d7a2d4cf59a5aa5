/*
 * Wires DynamoDB support: binds the query builder, adds DynamoDBHandler as an HttpCore4Handler,
 * and binds DynamoDBCoreModule as the core module.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.dynamodb.sdk.DynamoDBHandler;
import com.talnolio.xrebel.dynamodb.sdk.DynamoDBIOQueryBuilder;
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
    // addBinding adds to a multibound set rather than replacing it, so other HttpCore4Handler
    // implementations stay bound next to this one.
    bindingSetOf(HttpCore4Handler.class).addBinding().to(DynamoDBHandler.class);
    bindCoreModule().to(DynamoDBCoreModule.class);
  }
}
