/*
 * Plugs RabbitMQ support into the plugin framework under the RABBITMQ type by adding the core
 * module, binding RabbitMQContext and contributing the RabbitMQ query converter to the IO query
 * converter set.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.toprotocol.AbstractIOQueryConverter;

public class RabbitMQPlugin extends XRebelPlugin {

  public RabbitMQPlugin() {
    super(XRebelPluginType.RABBITMQ);
  }

  @Override
  protected void configure() {
    bindCoreModule().add(RabbitMQCoreModule.class);

    bind(RabbitMQContext.class);

    bindingSetOf(AbstractIOQueryConverter.class).asSet().add(RabbitMQQueryConverter.class);
  }
}
