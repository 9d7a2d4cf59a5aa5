/*
 * Registers the RabbitMQ class processors with BoottimeServices at boot. The client classes
 * Envelope and AMQP$BasicProperties get extra interfaces. The ChannelN publish method and all
 * Consumer implementations get timing and context code. The Spring AMQP message, properties and
 * listener classes are handled only when the plugin filter accepts RABBITMQ_SPRING.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrCorrelationId;
import com.talnolio.xrebel.sdk.rabbitmq.XrEnvelope;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitRouting;

@Singleton
public class RabbitMQCoreModule implements CoreModule {
  /**
   * The same filter is handed to the consumer patcher, and it also gates the Spring registrations
   * below.
   */
  private final PluginFilter settings;

  @Inject
  public RabbitMQCoreModule(PluginFilter settings) {
    this.settings = settings;
  }

  @Override
  public void initialize(BoottimeServices bts) {
    // add interfaces
    bts.addCBP("com.rabbitmq.client.Envelope",
        new InterfaceAddingCBP(XrEnvelope.class));
    bts.addCBP("com.rabbitmq.client.AMQP$BasicProperties",
        new InterfaceAddingCBP(XrBasicProperties.class));
    // Each interface gets its own processor on BasicProperties. RabbitMQPublishInfo checks
    // XrCorrelationId separately with instanceof.
    bts.addCBP("com.rabbitmq.client.AMQP$BasicProperties",
        new InterfaceAddingCBP(XrCorrelationId.class));

    // patch publishing
    bts.addCBP("com.rabbitmq.client.impl.ChannelN", new RabbitMQBasicPublishPatcher());

    // patch consuming
    bts.addCBPForInterfaceImplementations(new RabbitMQConsumerPatcher(settings), "com.rabbitmq.client.Consumer");

    if (settings.accepts(XRebelPluginType.RABBITMQ_SPRING)) {
      bts.addCBP("org.springframework.amqp.core.Message",
          new RabbitMQSpringMessagePatcher());
      bts.addCBP("org.springframework.amqp.core.MessageProperties",
          new RabbitMQSpringPropertiesPatcher());
      // MessageProperties gets two processors: one adds the delivery-mode method together with
      // XrBasicProperties, the other adds the routing interface.
      bts.addCBP("org.springframework.amqp.core.MessageProperties",
          new InterfaceAddingCBP(XrSpringRabbitRouting.class));
      // A single listener patcher covers both Spring listener interfaces.
      bts.addCBPForInterfaceImplementations(new RabbitMQSpringListenerPatcher(),
          "org.springframework.amqp.core.MessageListener",
          "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener");
    }
  }
}
