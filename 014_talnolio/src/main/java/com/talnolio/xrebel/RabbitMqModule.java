/*
 * Guice module for the RabbitMQ plugin, wiring RabbitMqCoreModule as its core module and binding
 * RabbitMQContext.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.multibindings.OptionalBinder;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;

public class RabbitMqModule extends XRebelPluginModule {

  public RabbitMqModule() {
    super(XRebelPluginType.RABBITMQ);
  }

  @Override
  protected void configure() {
    bindToCoreModule(RabbitMqCoreModule.class);

    bind(RabbitMQContext.class);
    // Declares JmsContext as optional, so the injector still works when no JmsContext binding
    // exists.
    OptionalBinder.newOptionalBinder(binder(), JmsContext.class);
  }
}
