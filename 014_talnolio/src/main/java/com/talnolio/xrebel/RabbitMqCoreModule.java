package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.ConnectionSpyFactory;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrCorrelationId;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitRouting;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Registers the bytecode processors for the RabbitMQ client, and for Spring AMQP only when that
 * plugin is enabled.
 */
@Singleton
public class RabbitMqCoreModule implements CoreModule {

  private final ConnectionSpyFactory pluginRegistry;

  @Inject
  public RabbitMqCoreModule(ConnectionSpyFactory pluginRegistry) {
    this.pluginRegistry = pluginRegistry;
  }

  @Override
  public void initialize(BoottimeServices bootServices) {
    // These interfaces let agent code read the client's Envelope and BasicProperties through
    // XrEnvelope and XrBasicProperties.
    bootServices.addProcessor("com.rabbitmq.client.Envelope", new InterfaceAddingCBP(XrEnvelope.class));
    bootServices.addProcessor("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrBasicProperties.class));
    // BasicProperties gets a second processor for XrCorrelationId. RabbitMessage checks for that
    // interface separately before reading the correlation id.
    bootServices.addProcessor("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrCorrelationId.class));

    bootServices.addProcessor("com.rabbitmq.client.impl.ChannelN", new RabbitMqPublishPatcher());
    // Hierarchy processor, so every Consumer implementation is visited, not just one named class.
    bootServices.addHierarchyProcessor(new RabbitMqConsumerPatcher(pluginRegistry), "com.rabbitmq.client.Consumer");

    if (pluginRegistry.isPluginEnabled(XRebelPluginType.RABBITMQ_SPRING)) {
      bootServices.addProcessor("org.springframework.amqp.core.Message", new RabbitMqSpringMessagePatcher());
      // The properties patcher adds getDeliveryMode first. The next processor adds the routing
      // interface to the same class.
      bootServices.addProcessor("org.springframework.amqp.core.MessageProperties", new RabbitMqSpringPropertiesPatcher());
      bootServices.addProcessor("org.springframework.amqp.core.MessageProperties", new InterfaceAddingCBP(XrSpringRabbitRouting.class));
      bootServices.addHierarchyProcessor(new RabbitMqSpringListenerPatcher(), "org.springframework.amqp.core.MessageListener", "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener");
    }
  }
}
