package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.JmsMessageListenerAdvice;
import com.talnolio.xrebel.JmsMessageProducerAdvice;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Adds the Xr* interfaces to the javax.jms types so the agent can call them without linking to the
 * JMS API, and advises listeners and producers.
 */
@Singleton
public class JmsCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Each hook pairs a JMS type with the Xr interface of the same role; JmsDataBuilder's
    // instanceof checks only work on types listed here.
    services.registerHook("javax.jms.Message", new InterfaceAddingCBP(XrJmsMessage.class));
    services.registerHook("javax.jms.Queue", new InterfaceAddingCBP(XrQueue.class));
    services.registerHook("javax.jms.Topic", new InterfaceAddingCBP(XrTopic.class));
    services.registerHook("javax.jms.TextMessage", new InterfaceAddingCBP(XrTextMessage.class));
    services.registerHook("javax.jms.StreamMessage", new InterfaceAddingCBP(XrStreamMessage.class));
    services.registerHook("javax.jms.ObjectMessage", new InterfaceAddingCBP(XrObjectMessage.class));
    services.registerHook("javax.jms.MapMessage", new InterfaceAddingCBP(XrMapMessage.class));
    services.registerHook("javax.jms.BytesMessage", new InterfaceAddingCBP(XrBytesMessage.class));

    // Spring's SessionAwareMessageListener is advised too, since it is not a
    // javax.jms.MessageListener.
    services.registerAdviceFor(new JmsMessageListenerAdvice(), "javax.jms.MessageListener",
        "org.springframework.jms.listener.SessionAwareMessageListener");
    services.registerAdviceFor(new JmsMessageProducerAdvice(), "javax.jms.MessageProducer");
  }
}
