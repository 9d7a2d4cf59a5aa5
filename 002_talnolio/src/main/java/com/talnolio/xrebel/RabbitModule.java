/*
 * Registers processors with the boot services, by class name, for RabbitMQ client classes and for
 * implementations of the Consumer interface. Spring AMQP classes and listener implementations are
 * added only when the RabbitMQ Spring plugin is enabled.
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
public class RabbitModule implements CoreModule {

  /**
   * Consulted here at boot and also passed to the consumer processor.
   */
  private final PluginEnablementChecker plugins;

  @Inject
  public RabbitModule(PluginEnablementChecker plugins) {
    this.plugins = plugins;
  }

  public void initialize(BoottimeServices services) {
    services.addCBP("com.rabbitmq.client.Envelope", new InterfaceAddingCBP(XrEnvelope.class));
    services.addCBP("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrBasicProperties.class));
    // The properties class gets a second registration, one for each SDK type.
    services.addCBP("com.rabbitmq.client.AMQP$BasicProperties", new InterfaceAddingCBP(XrCorrelationId.class));

    services.addCBP("com.rabbitmq.client.impl.ChannelN", new RabbitMQBasicPublishPatch());

    // Applies to every class implementing the Consumer interface rather than to one named class.
    services.addCBPForInterfaceImplementations(new RabbitMQConsumerPatch(plugins), "com.rabbitmq.client.Consumer");

    // This check runs once, when initialize is called.
    if (plugins.isEnabled(XRebelPluginType.RABBITMQ_SPRING)) {
      services.addCBP("org.springframework.amqp.core.Message", new RabbitMQSpringMessagePatch());
      services.addCBP("org.springframework.amqp.core.MessageProperties", new RabbitMQBasicPropertiesPatch());
      services.addCBP("org.springframework.amqp.core.MessageProperties", new InterfaceAddingCBP(XrSpringRabbitRouting.class));
      // One processor instance covers implementations of either listener interface.
      services.addCBPForInterfaceImplementations(new RabbitMQSpringListenerPatch(), "org.springframework.amqp.core.MessageListener", "org.springframework.amqp.rabbit.core.ChannelAwareMessageListener");
    }
  }
}
