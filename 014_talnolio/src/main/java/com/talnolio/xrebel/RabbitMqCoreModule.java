/*
 * Registers the bytecode processors that instrument the RabbitMQ client at boot. Envelope and
 * BasicProperties gain SDK interfaces, ChannelN has its publishing patched, and every Consumer
 * implementation has its deliveries patched. The Spring AMQP processors are added only when the
 * RABBITMQ_SPRING plugin is enabled.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrCorrelationId;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitRouting;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class RabbitMqCoreModule implements CoreModule {

  private final PluginEnablement pluginRegistry;

  @Inject
  public RabbitMqCoreModule(PluginEnablement pluginRegistry) {
    this.pluginRegistry = pluginRegistry;
  }

  @Override
  public void initialize(BoottimeServices bootServices) {
    // Adding XrEnvelope and XrBasicProperties lets instrumented code read client objects through
    // SDK types without compiling against the client library.
    bootServices.addCBP("com.rabbitmq.client.Envelope", new InterfaceAddingCBP(XrEnvelope.class));
    bootServices.addCBP("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrBasicProperties.class));
    // Two processors target the same class, so BasicProperties ends up with both XrBasicProperties
    // and XrCorrelationId; RabbitMessage checks for the latter separately.
    bootServices.addCBP("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrCorrelationId.class));

    bootServices.addCBP("com.rabbitmq.client.impl.ChannelN", new RabbitMqPublishPatcher());
    // The consumer patcher receives the plugin registry so it can leave the JMS consumer alone
    // when the JMS plugin is on.
    bootServices.addCBPForInterfaceImplementations(new RabbitMqConsumerPatcher(pluginRegistry), "com.rabbitmq.client.Consumer");

    // MessageProperties gets two processors: one adds getDeliveryMode and XrBasicProperties, the
    // other adds XrSpringRabbitRouting.
    if (pluginRegistry.isEnabled(XRebelPluginType.RABBITMQ_SPRING)) {
      bootServices.addCBP("org.springframework.amqp.core.Message", new RabbitMqSpringMessagePatcher());
      bootServices.addCBP("org.springframework.amqp.core.MessageProperties", new RabbitMqSpringPropertiesPatcher());
      bootServices.addCBP("org.springframework.amqp.core.MessageProperties", new InterfaceAddingCBP(XrSpringRabbitRouting.class));
      bootServices.addCBPForInterfaceImplementations(new RabbitMqSpringListenerPatcher(), "org.springframework.amqp.core.MessageListener", "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener");
    }
  }
}
